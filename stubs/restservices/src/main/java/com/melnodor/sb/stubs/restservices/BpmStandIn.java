// Stand-in for an ActiveMatrix BPM server's REST API (under /bpm/rest) as the BPM service call operator (015_bpm)
// calls it: process templates the test deploys, process instances started from them with the JSON data of a
// <payload payloadMode="JSON"> body, read, listed (filtered by process name and state) and cancelled. Replies are
// JSON in the server's XML-derived form: an "xml-fragment" wrapper, "@" attributes and hyphenated element names.
package com.melnodor.sb.stubs.restservices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BpmStandIn extends RestStandIn {

    private static final Pattern PAYLOAD = Pattern.compile(
            "\\s*<payload\\s+payloadMode=\"JSON\"\\s*>\\s*<serializedPayload>(.*)</serializedPayload>\\s*</payload>\\s*", Pattern.DOTALL);

    private static final class Instance {
        final String id;
        final String module;
        final String process;
        final JSONObject data;
        final long started = System.currentTimeMillis();
        String state = "ACTIVE";

        Instance(String id, String module, String process, JSONObject data) {
            this.id = id;
            this.module = module;
            this.process = process;
            this.data = data;
        }

        JSONObject json() {
            JSONObject o = new JSONObject(true);
            o.put("@id", id);
            o.put("@state", state);
            o.put("module-name", module);
            o.put("process-name", process);
            o.put("start-time", started);
            o.put("data", data);
            return o;
        }
    }

    /** Deployed templates: module/process -> version. */
    private final Map<String, String> templates = new LinkedHashMap<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private int ids;

    public BpmStandIn() throws IOException {
        this(0);
    }

    public BpmStandIn(int port) throws IOException {
        super(port);
    }

    /** Deploys a process template. */
    public synchronized void deploy(String module, String process, String version) {
        templates.put(module + "/" + process, version);
    }

    /** The state of a process instance, null for an unknown one. */
    public synchronized String state(String id) {
        Instance i = instances.get(id);
        return i == null ? null : i.state;
    }

    @Override
    protected Reply refusal(int code, String message) {
        JSONObject detail = new JSONObject(true);
        detail.put("@code", code);
        detail.put("message", message);
        JSONObject o = new JSONObject(true);
        o.put("fault", detail);
        return new Reply(code, "application/json", o.toJSONString());
    }

    @Override
    protected synchronized Reply handle(Request r) throws Refused {
        requireUser(r);
        if (r.segments.length < 3 || !"bpm".equals(r.segments[0]) || !"rest".equals(r.segments[1])) {
            throw new Refused(404, "No such resource: " + r.path);
        }
        String route = r.method + " " + r.rest(2);
        if (route.equals("GET processTemplate/list")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> t : templates.entrySet()) {
                String[] name = t.getKey().split("/");
                if (r.query.get("moduleName") == null || r.query.get("moduleName").equals(name[0])) {
                    JSONObject o = new JSONObject(true);
                    o.put("@module-name", name[0]);
                    o.put("@process-name", name[1]);
                    o.put("@version", t.getValue());
                    list.add(o);
                }
            }
            return fragment("processTemplate", list, list.size());
        }
        if (route.startsWith("POST process/start/") && r.segments.length == 6) {
            String module = r.segments[4];
            String process = r.segments[5];
            if (!templates.containsKey(module + "/" + process)) {
                throw new Refused(404, "No process template " + process + " in module " + module);
            }
            Matcher m = PAYLOAD.matcher(r.body);
            if (!m.matches()) {
                throw new Refused(400, "The body must be a JSON payload");
            }
            JSONObject data;
            try {
                data = JSON.parseObject(m.group(1), com.alibaba.fastjson.parser.Feature.OrderedField);
            } catch (RuntimeException e) {
                throw new Refused(400, "Invalid serialized payload: " + e.getMessage());
            }
            Instance i = new Instance("pi" + (++ids), module, process, data == null ? new JSONObject(true) : data);
            instances.put(i.id, i);
            return fragment(i.json());
        }
        if (route.equals("GET process/instances")) {
            JSONArray list = new JSONArray();
            for (Instance i : instances.values()) {
                if ((r.query.get("processName") == null || r.query.get("processName").equals(i.process))
                        && (r.query.get("state") == null || r.query.get("state").equalsIgnoreCase(i.state))) {
                    list.add(i.json());
                }
            }
            return fragment("instance", list, list.size());
        }
        if (r.segments.length == 5 && route.startsWith(r.method + " process/instance/")) {
            Instance i = instances.get(r.segments[4]);
            if (i == null) {
                throw new Refused(404, "No process instance " + r.segments[4]);
            }
            if ("DELETE".equals(r.method)) {
                if (!"ACTIVE".equals(i.state)) {
                    throw new Refused(409, "Process instance " + i.id + " is " + i.state);
                }
                i.state = "CANCELLED";
            } else if (!"GET".equals(r.method)) {
                throw new Refused(405, "Method not allowed");
            }
            return fragment(i.json());
        }
        throw new Refused(404, "No such resource: " + r.method + " " + r.path);
    }

    private static Reply fragment(String listName, JSONArray list, int count) {
        JSONObject o = new JSONObject(true);
        o.put("@count", count);
        o.put(listName, list);
        return fragment(o);
    }

    private static Reply fragment(JSONObject content) {
        JSONObject o = new JSONObject(true);
        o.put("xml-fragment", content);
        return json(o);
    }
}
