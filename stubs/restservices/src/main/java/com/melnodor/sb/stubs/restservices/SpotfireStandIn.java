// Stand-in for a Spotfire Server's Automation Services as the Spotfire Automation Services adapter
// (064_spotfireautomationservices) calls them: API 1.0 (OAuth2 client credentials at oauth2/token, bearer tokens on
// api/rest/as/job/start-content, start-library, status/<id>, abort/<id>), API 0.2 (a session from /manifest: its
// cookie and XSRF token on rest/as/job/start and rest/as/job/status/<id>) and the 0.1 SOAP web service
// (JobExecutor.asmx: LaunchJob2, ExecuteJob2 waiting for the job, GetStatus). A job is an <as:Job> document whose
// <Tasks> each take taskMillis to run; jobs keep their status (InProgress, Finished, Aborted), the library holds jobs
// by id and path.
package com.melnodor.sb.stubs.restservices;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imitates Spotfire Automation Services through four kinds of route, picked in handle: an OAuth2
 * token endpoint, a manifest that opens a cookie-and-XSRF session, bearer-token and session job
 * routes, and a SOAP endpoint. Every job start or lookup goes through the synchronized start and
 * job methods, which share one jobs map. Each job document is parsed only to check its root and
 * count its task elements. Nothing is executed; a job's status comes from the clock.
 */
public class SpotfireStandIn extends RestStandIn {

    private static final String SCOPE = "api.rest.automation-services-job.execute";
    private static final String SOAP_NS = "urn:tibco:spotfire.dxp.automation";

    /** A job: its document, its tasks, when it started and whether it was aborted. */
    public final class Job {
        public final String id = UUID.randomUUID().toString();
        public final String content;
        public final String name;
        public final int tasks;
        final long started = System.currentTimeMillis();
        volatile boolean aborted;

        Job(String content, String name) throws Refused {
            this.content = content;
            this.name = name;
            this.tasks = countTasks(content);
        }

        public String status() {
            // No task is run here. A job counts as Finished once tasks × taskMillis has passed
            // since it was built; for example, 3 tasks at the default 100 ms finish after 300 ms.
            // An abort only sets the flag, and api sets it only while the job is InProgress.
            return aborted ? "Aborted" : System.currentTimeMillis() - started >= tasks * taskMillis ? "Finished" : "InProgress";
        }

        String message() {
            return aborted ? "The job was aborted" : "Finished".equals(status()) ? tasks + " task(s) completed" : "";
        }

        JSONObject json() {
            JSONObject o = new JSONObject(true);
            o.put("JobId", id);
            o.put("StatusCode", status());
            o.put("Message", message());
            return o;
        }
    }

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> libraryById = new ConcurrentHashMap<>();
    private final Map<String, String> libraryByPath = new ConcurrentHashMap<>();
    private volatile long taskMillis = 100;
    private volatile int tokenSeconds = 3600;

    public SpotfireStandIn() throws IOException {
        this(0);
    }

    public SpotfireStandIn(int port) throws IOException {
        super(port);
    }

    /** Registers an OAuth2 client of API 1.0. */
    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Puts a job document in the library under its id and path. */
    public void addLibraryJob(String id, String path, String jobXml) {
        libraryById.put(id, jobXml);
        libraryByPath.put(path, jobXml);
    }

    /** How long each task of a job runs. */
    public void setTaskMillis(long millis) {
        taskMillis = millis;
    }

    /** The lifetime of the access tokens handed out. */
    public void setTokenSeconds(int seconds) {
        tokenSeconds = seconds;
    }

    public synchronized List<Job> jobs() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    protected Reply refusal(int code, String message) {
        JSONObject o = new JSONObject(true);
        o.put("StatusCode", "Error");
        o.put("Message", message);
        return new Reply(code, "application/json", o.toJSONString());
    }

    @Override
    protected Reply handle(Request r) throws Exception {
        String route = r.method + " " + String.join("/", r.segments);
        if (route.equals("POST oauth2/token")) {
            return token(r);
        }
        if (route.equals("GET manifest")) {
            requireUser(r);
            String session = UUID.randomUUID().toString();
            String xsrf = UUID.randomUUID().toString();
            sessions.put(session, xsrf);
            return new Reply(200, "application/json", "{\"version\":\"stand-in\"}")
                    .header("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly")
                    .header("Set-Cookie", "XSRF-TOKEN=" + xsrf + "; Path=/");
        }
        if (r.segments.length > 0 && "JobExecutor.asmx".equals(r.segments[0])) {
            requireUser(r);
            return soap(r);
        }
        if (r.segments.length >= 5 && r.rest(0).startsWith("api/rest/as/job/")) {
            requireToken(r);
            return json(api(r, r.segments[4], r.segments.length > 5 ? r.segments[5] : null).json());
        }
        if (r.segments.length >= 4 && r.rest(0).startsWith("rest/as/job/")) {
            requireUser(r);
            requireSession(r, "POST".equals(r.method));
            if ("POST".equals(r.method) && "start".equals(r.segments[3])) {
                return json(start(r.body, r.query.get("path")).json());
            }
            if ("GET".equals(r.method) && "status".equals(r.segments[3]) && r.segments.length > 4) {
                return json(job(r.segments[4]).json());
            }
        }
        throw new Refused(404, "No such resource: " + r.method + " " + r.path);
    }

    private Reply token(Request r) throws Refused {
        String[] credentials = basicCredentials(r);
        // grant_type and scope are read only from the URL query. The form-encoded request body,
        // which the OAuth2 standard defines for token requests, is not parsed here.
        if (!"client_credentials".equals(r.query.get("grant_type")) || !SCOPE.equals(r.query.get("scope"))) {
            throw new Refused(400, "invalid_request");
        }
        if (credentials == null || !credentials[1].equals(clients.get(credentials[0]))) {
            throw new Refused(401, "invalid_client");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        JSONObject o = new JSONObject(true);
        o.put("access_token", token);
        o.put("token_type", "Bearer");
        o.put("expires_in", tokenSeconds);
        o.put("scope", SCOPE);
        return json(o);
    }

    private void requireToken(Request r) throws Refused {
        String auth = r.header("Authorization");
        Long expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Refused(401, "The access token is missing, unknown or expired");
        }
    }

    private void requireSession(Request r, boolean needXsrf) throws Refused {
        String cookies = r.header("Cookie");
        String xsrf = null;
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("JSESSIONID=")) {
                    xsrf = sessions.get(cookie.substring(11));
                }
            }
        }
        if (xsrf == null || (needXsrf && !xsrf.equals(r.header("X-XSRF-TOKEN")))) {
            throw new Refused(403, "No session or XSRF token");
        }
    }

    private synchronized Job api(Request r, String operation, String jobId) throws Refused {
        switch (r.method + " " + operation) {
            case "POST start-content":
                return start(r.body, "content");
            case "POST start-library":
                String source = r.query.containsKey("id") ? libraryById.get(r.query.get("id")) : libraryByPath.get(r.query.get("path"));
                if (source == null) {
                    throw new Refused(404, "No library item with " + (r.query.containsKey("id") ? "id " + r.query.get("id") : "path " + r.query.get("path")));
                }
                return start(source, r.query.containsKey("id") ? r.query.get("id") : r.query.get("path"));
            case "GET status":
                return job(jobId);
            case "POST abort":
                Job job = job(jobId);
                if ("InProgress".equals(job.status())) {
                    job.aborted = true;
                }
                return job;
            default:
                throw new Refused(404, "No such resource: " + r.method + " " + r.path);
        }
    }

    private synchronized Job start(String content, String name) throws Refused {
        Job job = new Job(content, name);
        jobs.put(job.id, job);
        return job;
    }

    private synchronized Job job(String id) throws Refused {
        Job job = jobs.get(id);
        if (job == null) {
            throw new Refused(404, "No job with id " + id);
        }
        return job;
    }

    private Reply soap(Request r) throws Exception {
        String operation = r.query.get("op");
        Document envelope;
        try {
            envelope = parse(r.body);
        } catch (Exception e) {
            return soapFault("The request is not a SOAP envelope: " + e.getMessage());
        }
        Job job;
        try {
            if ("GetStatus".equals(operation)) {
                job = job(text(envelope, "jobId"));
            } else if ("LaunchJob2".equals(operation) || "ExecuteJob2".equals(operation)) {
                job = start(text(envelope, "jobXml"), operation);
                // ExecuteJob2 holds this connection's thread, polling every 20 ms until the
                // clock-based status leaves InProgress. Nothing is waited on but elapsed time.
                while ("ExecuteJob2".equals(operation) && "InProgress".equals(job.status())) {
                    Thread.sleep(20);
                }
            } else {
                return soapFault("Unknown operation " + operation);
            }
        } catch (Refused e) {
            return soapFault(e.getMessage());
        }
        String result = "<JobId>" + job.id + "</JobId><Status>" + job.status() + "</Status><Message>" + job.message() + "</Message>";
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + operation + "Response xmlns=\"" + SOAP_NS + "\"><" + operation + "Result>" + result + "</" + operation
                + "Result></" + operation + "Response></soap:Body></soap:Envelope>");
    }

    private static Reply soapFault(String message) {
        return new Reply(500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + message.replace("&", "&amp;").replace("<", "&lt;")
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    private static String text(Document doc, String localName) throws Refused {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            throw new Refused(400, "No " + localName + " in the request");
        }
        return nodes.item(0).getTextContent().trim();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // errors become exceptions only, not lines on stderr
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The tasks of a job document: the children of its Tasks element. */
    private static int countTasks(String jobXml) throws Refused {
        Element root;
        try {
            root = parse(jobXml).getDocumentElement();
        } catch (Exception e) {
            throw new Refused(400, "The job is not well-formed XML: " + e.getMessage());
        }
        if (!"Job".equals(root.getLocalName())) {
            throw new Refused(400, "The job document must be a Job, not " + root.getLocalName());
        }
        int tasks = 0;
        NodeList lists = root.getElementsByTagNameNS("*", "Tasks");
        for (int i = 0; i < lists.getLength(); ++i) {
            for (Node n = lists.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                tasks += n.getNodeType() == Node.ELEMENT_NODE ? 1 : 0;
            }
        }
        if (tasks == 0) {
            throw new Refused(400, "The job has no tasks");
        }
        return tasks;
    }
}
