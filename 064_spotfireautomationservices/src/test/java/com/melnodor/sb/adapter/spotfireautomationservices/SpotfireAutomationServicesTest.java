/*
 * Runs an application against a local automation service held in spotfire, which knows one client,
 * one user and one library job, and makes each job task take 150 ms. The application is read from
 * the package's resources with @PARAM0@ set to the service URL and @PARAM1@ to a temporary job
 * file holding JOB, then loaded once into container "default". Each test enqueues a tuple on an
 * input stream and takes one tuple from an output or status stream; job() then looks up what the
 * service recorded for a job id, so tests can check the XML after replacement fields were filled
 * in. typecheckError builds a one-box application in container "bad" to check how bad settings are
 * refused.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.stubs.restservices.SpotfireStandIn;
import com.melnodor.sb.unittest.JSONSingleQuotesTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Spotfire Automation Services adapter in an application, against the Automation Services stand-in: jobs are
 * launched (API 1.0), executed and waited for (API 0.2 from a job file, API 0.1 through SOAP), launched from the
 * library, asked for their status and aborted.
 */
public class SpotfireAutomationServicesTest {
    /**
     * Two tasks whose $[customer] and $[year] placeholders come from the tuple's
     * ReplacementFields: customer Acme and year Y turn them into "/sales/Acme" and "Acme_Y.pdf".
     */
    private static final String JOB = "<as:Job xmlns:as=\"urn:tibco:spotfire.dxp.automation\"><as:Tasks>"
            + "<OpenAnalysisFromLibrary xmlns=\"urn:tibco:spotfire.dxp.automation.tasks\"><AnalysisPath>/sales/$[customer]"
            + "</AnalysisPath></OpenAnalysisFromLibrary><ExportToPdf xmlns=\"urn:tibco:spotfire.dxp.automation.tasks\">"
            + "<DestinationPath>$[customer]_$[year].pdf</DestinationPath></ExportToPdf></as:Tasks></as:Job>";

    private static SpotfireStandIn spotfire;
    private static SBServerManager server;

    @BeforeClass
    public static void start() throws Exception {
        spotfire = new SpotfireStandIn();
        // The tests expect a token request with unregistered credentials to fail with 401, as the
        // ImpostorIn case shows.
        spotfire.addClient("streaming", "s3cret");
        spotfire.addUser("analyst", "pa55");
        // At 150 ms per task, JOB's two tasks take about 300 ms, so a job is still InProgress when
        // first asked and can be aborted before it finishes.
        spotfire.setTaskMillis(150);
        // Library path /reports/daily maps to id 4f1c and JOB; libraryJobsAreLaunchedByPath
        // launches it by path.
        spotfire.addLibraryJob("4f1c", "/reports/daily", JOB);
        // The temporary name ends in .xml, which executedJobsAreWaitedFor checks in the recorded
        // job name.
        File jobFile = File.createTempFile("job", ".xml");
        jobFile.deleteOnExit();
        Files.write(jobFile.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + JOB).getBytes(StandardCharsets.UTF_8));
        String app;
        // Without a leading slash the resource is looked up in this class's package directory.
        try (InputStream in = SpotfireAutomationServicesTest.class.getResourceAsStream("Spotfire.sbapp")) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@PARAM0@", spotfire.url())
                    .replace("@PARAM1@", jobFile.getAbsolutePath());
        }
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        server.loadAppString(app, "default");
        server.startContainers();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        spotfire.close();
    }

    private static Tuple send(String stream, String json, String outStream) throws StreamBaseException {
        server.getEnqueuer(stream).enqueue(JSONSingleQuotesTupleMaker.MAKER, json);
        // get(0) fails with an index error if the dequeue returned no tuple.
        return server.getDequeuer(outStream).dequeue(1).get(0);
    }

    private static Tuple sendJob(String stream, String jobXml, String replacements, String outStream) throws StreamBaseException {
        // The other fields are built from JSON, but JobXML is set directly so the XML needs no
        // escaping into single-quoted JSON.
        Tuple in = JSONSingleQuotesTupleMaker.MAKER.createTuple(server.getEnqueuer(stream).getSchema(), replacements);
        in.setString("JobXML", jobXml);
        server.getEnqueuer(stream).enqueue(in);
        return server.getDequeuer(outStream).dequeue(1).get(0);
    }

    /**
     * Searches every job the service has recorded and fails the test if the id is unknown.
     */
    private static SpotfireStandIn.Job job(String id) {
        for (SpotfireStandIn.Job job : spotfire.jobs()) {
            if (job.id.equals(id)) {
                return job;
            }
        }
        throw new AssertionError("no job " + id);
    }

    @Test
    public void jobsAreLaunchedWatchedAndAborted() throws Exception {
        Tuple launched = sendJob("LaunchIn", JOB, "{'ReplacementFields':{'customer':'Acme','year':2024}}", "LaunchOut");
        assertEquals("InProgress", launched.getString("Status"));
        String id = launched.getString("JobId");
        // The recorded content proves the adapter replaced both placeholders before sending the
        // job.
        assertTrue(job(id).content, job(id).content.contains("<AnalysisPath>/sales/Acme</AnalysisPath>")
                && job(id).content.contains("Acme_2024.pdf"));
        assertEquals("InProgress", send("JobIn", "{'JobId':'" + id + "'}", "StatusOut").getString("Status"));
        Tuple status;
        // Polls every 50 ms until the job leaves InProgress; with two 150 ms tasks this takes a
        // few rounds.
        do {
            Thread.sleep(50);
            status = send("JobIn", "{'JobId':'" + id + "'}", "StatusOut");
        } while ("InProgress".equals(status.getString("Status")));
        assertEquals("Finished", status.getString("Status"));
        // The count matches JOB's two tasks.
        assertEquals("2 task(s) completed", status.getString("Message"));
        // The status tuple echoes the input tuple that asked for it.
        assertEquals(id, status.getTuple("InputTuple").getString("JobId"));

        String other = sendJob("LaunchIn", JOB, "{'ReplacementFields':{'customer':'Umbrella','year':2025}}", "LaunchOut")
                .getString("JobId");
        // The second job is aborted while its tasks are still running, and the service records it
        // as Aborted.
        assertEquals("Aborted", send("AbortIn", "{'JobId':'" + other + "'}", "AbortOut").getString("Status"));
        assertEquals("Aborted", job(other).status());
    }

    @Test
    public void libraryJobsAreLaunchedByPath() throws Exception {
        Tuple launched = send("LibraryIn", "{'LibrarySourceValue':'/reports/daily'}", "LibraryOut");
        assertEquals("InProgress", launched.getString("Status"));
        assertEquals("/reports/daily", job(launched.getString("JobId")).name);

        // An unknown path produces no job, so the error goes to LibraryStatus rather than
        // LibraryOut.
        Tuple s = send("LibraryIn", "{'LibrarySourceValue':'/reports/none'}", "LibraryStatus");
        assertEquals("Error", s.getString("Action"));
        assertTrue(s.getString("Message"), s.getString("Message").startsWith("Error processing request: Error starting library job"));
    }

    @Test
    public void executedJobsAreWaitedFor() throws Exception {
        // API 0.2: the job file, its replacement fields, a session from the manifest, status polled until Finished
        Tuple done = send("ExecuteIn", "{'ReplacementFields':{'customer':'Initech','year':2023}}", "ExecuteOut");
        // Execute returns only once the job is done, so the first tuple already reports Finished.
        assertEquals("Finished", done.getString("Status"));
        SpotfireStandIn.Job job = job(done.getString("JobId"));
        assertTrue(job.content, job.content.contains("/sales/Initech") && job.content.contains("Initech_2023.pdf"));
        // The job came from the temporary file, whose name ends in .xml.
        assertTrue(job.name.endsWith(".xml"));

        // API 0.1: the SOAP ExecuteJob2 call answers when the job has finished
        done = sendJob("SoapIn", JOB, "{}", "SoapOut");
        assertEquals("Finished", done.getString("Status"));
        assertEquals("Finished", job(done.getString("JobId")).status());
    }

    @Test
    public void failuresAndRejectionsGoToTheStatusPort() throws Exception {
        // The ImpostorIn box's token request is refused, and the message carries both the failing
        // step and the 401.
        Tuple s = send("ImpostorIn", "{'JobId':'x'}", "ImpostorStatus");
        assertEquals("Error", s.getString("Action"));
        assertTrue(s.getString("Message"), s.getString("Message").contains("Error getting access token")
                && s.getString("Message").contains("401"));

        s = send("JobIn", "{'JobId':'no-such-job'}", "StatusStatus");
        // An unknown job id fails at the status request.
        assertTrue(s.getString("Message"), s.getString("Message").contains("Error executing job status"));

        s = send("JobIn", "{}", "StatusStatus");
        // With no JobId field the tuple is rejected before any request is sent.
        assertEquals("Rejected", s.getString("Action"));
        assertEquals("No Job Id was found on the input tuple.", s.getString("Message"));

        // The job XML is cut off after its opening element; the test expects the service to answer
        // 400.
        s = sendJob("LaunchIn", "<as:Job xmlns:as=\"urn:tibco:spotfire.dxp.automation\">", "{}", "LaunchStatus");
        assertTrue(s.getString("Message"), s.getString("Message").contains("Error starting job")
                && s.getString("Message").contains("400"));

        // A job with an empty task list is expected to fail the SOAP call with a 500.
        s = sendJob("SoapIn", "<as:Job xmlns:as=\"urn:tibco:spotfire.dxp.automation\"><as:Tasks/></as:Job>", "{}", "SoapStatus");
        assertEquals("Error", s.getString("Action"));
        assertTrue(s.getString("Message"), s.getString("Message").contains("500"));
    }

    /**
     * Builds an application with stream In holding inputFields and one adapter box, adding
     * Authentication None unless params sets its own, then returns the load failure's message or
     * fails the test if the load succeeds.
     */
    private static String typecheckError(String inputFields, String params) {
        String app = "<modify version=\"1\"><add><stream name=\"In\"><schema>" + inputFields + "</schema></stream>"
                + "<box name=\"S\" type=\"java\"><input port=\"1\" stream=\"In\"/>"
                + "<param name=\"javaclass\" value=\"com.melnodor.sb.adapter.spotfireautomationservices.SpotfireAutomationServices\"/>"
                + "<param name=\"SpotfireURL\" value=\"" + spotfire.url() + "\"/>"
                + (params.contains("\"Authentication\"") ? "" : "<param name=\"Authentication\" value=\"None\"/>")
                + "<param name=\"LibrarySource\" value=\"Library Id\"/>" + params + "</box></add></modify>";
        try {
            server.loadAppString(app, "bad");
        } catch (StreamBaseException e) {
            return e.getMessage();
        }
        throw new AssertionError("the application loaded");
    }

    private static void assertContains(String expected, String actual) {
        // A null message fails the assertion instead of throwing a NullPointerException.
        assertTrue(actual, actual != null && actual.contains(expected));
    }

    @Test
    public void badSettingsAreRefused() throws Exception {
        String xml = "<field name=\"JobXML\" type=\"string\"/>";
        String v1 = "<param name=\"ClientId\" value=\"streaming\"/><param name=\"ClientSecret\" value=\"s3cret\"/>";
        // With no apiVersion parameter, Execute Job is refused even though the client credentials
        // are present.
        assertContains("The execute job service type is not available with this API version",
                typecheckError(xml, v1 + "<param name=\"ServiceType\" value=\"Execute Job\"/><param name=\"JobSource\" value=\"Job XML\"/>"));
        // Launch Job without ClientId fails before any other check.
        assertContains("A client Id must be specified",
                typecheckError(xml, "<param name=\"ServiceType\" value=\"Launch Job\"/><param name=\"JobSource\" value=\"Job XML\"/>"));
        // The job file name is looked up as a resource and does not exist.
        assertContains("Resource 'missing-job.xml' cannot be found", typecheckError(xml, v1
                + "<param name=\"ServiceType\" value=\"Launch Job\"/><param name=\"JobSource\" value=\"File\"/>"
                + "<param name=\"JobFileName\" value=\"missing-job.xml\"/>"));
        // "80a" is not a number, so the proxy port is refused while the host is accepted.
        assertContains("Invalid Proxy Port", typecheckError(xml, v1
                + "<param name=\"ServiceType\" value=\"Launch Job\"/><param name=\"JobSource\" value=\"Job XML\"/>"
                + "<param name=\"UseProxy\" value=\"true\"/><param name=\"ProxyHost\" value=\"127.0.0.1\"/>"
                + "<param name=\"ProxyPort\" value=\"80a\"/>"));
        // API 0.1 with Basic Authentication needs a username, and none is given.
        assertContains("A username must be specified when using authentication", typecheckError(xml,
                "<param name=\"apiVersion\" value=\"0.1\"/><param name=\"ServiceType\" value=\"Launch Job\"/>"
                + "<param name=\"JobSource\" value=\"Job XML\"/><param name=\"Authentication\" value=\"Basic Authentication\"/>"));
    }
}
