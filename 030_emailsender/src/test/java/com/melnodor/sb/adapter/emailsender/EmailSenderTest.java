/*
 * Runs GreenMail as an SMTP server with one account on a free loopback port, writes a text file to
 * attach, and loads Email.sbapp into an embedded server after replacing its SMTP, FILE and NOPORT
 * tokens. Before each test GreenMail's mailboxes are emptied and the containers started; after it
 * they stop, so each test counts only its own mail. Tests enqueue tuples on the application's
 * input streams, then check the mails GreenMail received and the tuples on its event streams.
 * Typecheck cases load EmailOne.sbapp into further containers of the same server and expect the
 * load to fail.
 */
package com.melnodor.sb.adapter.emailsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The E-mail Sender of Email.sbapp against GreenMail's SMTP server on loopback: headers, body, content type and blob
 * attachments from fields; literal headers, an X-Header from a field, with a file attachment; SMTP authentication; send failures on the event
 * port; typecheck errors.
 */
public class EmailSenderTest {
    /**
     * Created before startServers and deleted after the class; holds the attachment file and the
     * token-replaced application files.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static GreenMail smtp;
    private static SBServerManager server;
    private static File file;

    @BeforeClass
    public static void startServers() throws Exception {
        // A port free at this moment; GreenMail binds it next.
        int port = TestApps.freePort();
        // Only this account is configured, so authenticated sends succeed only with its login and
        // password.
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("sb@example.com", "sb", "secret"));
        smtp.start();
        file = new File(dir.getRoot(), "report.txt");
        // The attachment contents the literal test checks.
        Files.write(file.toPath(), "all disks checked".getBytes(StandardCharsets.UTF_8));
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // NOPORT gets a second free port on which nothing listens, so mail sent there cannot be
        // delivered.
        TestApps.load(server, "Email.sbapp", dir.getRoot(), "default", "SMTP", port, "FILE", file.getPath(), "NOPORT",
                TestApps.freePort());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        smtp.stop();
    }

    @Before
    public void startContainers() throws Exception {
        // Purged before the containers start, so no mail from an earlier test is counted.
        smtp.purgeEmailFromAllMailboxes();
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        // Only the containers stop; the server and the loaded application stay for the next test.
        server.stopContainers();
    }

    /**
     * Polls every 50 ms for up to ten seconds until count mails have come, then requires exactly
     * count, so extra mails fail too.
     */
    private static MimeMessage[] received(int count) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && smtp.getReceivedMessages().length < count;) {
            Thread.sleep(50);
        }
        assertEquals(count, smtp.getReceivedMessages().length);
        return smtp.getReceivedMessages();
    }

    private static Tuple event(String stream) throws Exception {
        List<Tuple> events = server.getDequeuer(stream).dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, events.size());
        return events.get(0);
    }

    /**
     * Arrays.toString gives the bracketed, comma-separated form the assertions compare.
     */
    private static String addresses(Address[] list) {
        return Arrays.toString(list);
    }

    /**
     * The values follow the Mails schema's field order: From, ReplyTo, To with two addresses split
     * by a semicolon, CC, BCC, Subject, Body, content type and a list of one attachment.
     */
    private static void mail(String from, String body) throws Exception {
        Schema schema = server.getEnqueuer("Mails").getSchema();
        Tuple attachment = schema.getField("Attachments").getElementType().getSchema().createTuple();
        attachment.setBlobBuffer("Data", ByteArrayView.makeView("a,b;1,2"));
        attachment.setString("FileName", "data.csv");
        attachment.setString("ContentType", "text/csv");
        server.getEnqueuer("Mails").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { from, "back@example.com",
                "a@example.com;b@example.com", "c@example.com", "d@example.com", "Report", body, "text/html",
                Arrays.asList(attachment) });
    }

    @Test
    public void fieldsGiveHeadersBodyAndAttachments() throws Exception {
        mail("me@example.com", "<b>done</b>");
        // GreenMail stores a copy for each recipient: two To, one CC and one BCC make four.
        MimeMessage[] mails = received(4); // a, b, c and the blind copy to d
        assertEquals(4, mails.length);
        MimeMessage mail = mails[0];
        assertEquals("[me@example.com]", addresses(mail.getFrom()));
        assertEquals("[back@example.com]", addresses(mail.getReplyTo()));
        assertEquals("[a@example.com, b@example.com]", addresses(mail.getRecipients(Message.RecipientType.TO)));
        assertEquals("[c@example.com]", addresses(mail.getRecipients(Message.RecipientType.CC)));
        // The blind copy is delivered, yet no Bcc header shows in the mail.
        assertNull(mail.getHeader("Bcc"));
        assertEquals("Report", mail.getSubject());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        // Part 0 is the html body, part 1 the csv attachment.
        assertEquals(2, parts.getCount());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<b>done</b>", parts.getBodyPart(0).getContent());
        assertEquals("data.csv", parts.getBodyPart(1).getFileName());
        assertTrue(parts.getBodyPart(1).isMimeType("text/csv"));
        assertEquals("a,b;1,2", GreenMailUtil.getBody(parts.getBodyPart(1)));

        // FieldEvents reports the success, with the sent tuple as inputTuple.
        Tuple sent = event("FieldEvents");
        assertEquals("Send", sent.getString("type"));
        assertEquals("Succeeded", sent.getString("action"));
        assertTrue(sent.getString("message"), sent.getString("message").startsWith(
                "Email message sent, From: 'me@example.com', ReplyTo: 'back@example.com', To: 'a@example.com,b@example.com'"));
        assertEquals("Report", sent.getTuple("inputTuple").getString("Subject"));
    }

    @Test
    public void literalsGiveHeadersXHeadersAndTheFileIsAttached() throws Exception {
        // The single text field becomes both the body and the X-Alert-Text header.
        server.getEnqueuer("Notes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "sda1 is full" });
        // Two To recipients give two copies; the first is checked.
        MimeMessage mail = received(2)[0];
        assertEquals("[alerts@example.com]", addresses(mail.getFrom()));
        assertEquals("[ops@example.com, dev@example.com]", addresses(mail.getRecipients(Message.RecipientType.TO)));
        assertEquals("Disk alert", mail.getSubject());
        assertEquals("sda1 is full", mail.getHeader("X-Alert-Text", null));
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("sda1 is full", parts.getBodyPart(0).getContent());
        assertTrue(parts.getBodyPart(1).getFileName().endsWith("report.txt"));
        assertEquals("all disks checked", GreenMailUtil.getBody(parts.getBodyPart(1)));
        // no events on success unless asked for
        assertEquals(0, server.getDequeuer("LiteralEvents").dequeue(1, 1, TimeUnit.SECONDS).size());
    }

    @Test
    public void authenticationUsesTheAccount() throws Exception {
        // AuthNotes and BadAuthNotes report on the same AuthEvents stream, so each event is read
        // straight after its send.
        server.getEnqueuer("AuthNotes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "signed in" });
        assertEquals("Succeeded", event("AuthEvents").getString("action"));
        assertEquals("signed in", ((MimeMultipart) received(1)[0].getContent()).getBodyPart(0).getContent());

        server.getEnqueuer("BadAuthNotes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "refused" });
        Tuple refused = event("AuthEvents");
        assertEquals("Failed", refused.getString("action"));
        assertTrue(refused.getString("message"), refused.getString("message").startsWith("Unable to send email message: "));
        // Still one: the refused send added no mail.
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    public void sendFailuresAreEvents() throws Exception {
        server.getEnqueuer("LostNotes").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "nowhere" });
        Tuple lost = event("LostEvents");
        assertEquals("Failed", lost.getString("action"));
        assertTrue(lost.getString("message"), lost.getString("message").startsWith("Unable to send email message: "));

        // A From that is not an address fails before any mail leaves, so GreenMail gets none.
        mail("not an address", "x");
        Tuple bad = event("FieldEvents");
        assertEquals("Failed", bad.getString("action"));
        assertTrue(bad.getString("message"), bad.getString("message")
                .startsWith("Unable to send email message. Bad from field value: 'not an address'"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void aBadFromAddressDoesNotStopLaterMails() throws Exception {
        // The failed mail must not stop the operator: the next one reaches all four recipients.
        mail("not an address", "x");
        assertEquals("Failed", event("FieldEvents").getString("action"));
        mail("me@example.com", "after");
        assertEquals("Succeeded", event("FieldEvents").getString("action"));
        assertEquals(4, received(4).length);
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Shared parameter fragments; each case adds one bad setting and uses its own container
        // name.
        String subject = "<param name=\"Subject\" value=\"s\"/><param name=\"SubjectContains\" value=\"Static text\"/>";
        // This local string hides the static server field inside the method; loadFails uses the
        // field.
        String server = "<param name=\"SmtpServer\" value=\"127.0.0.1\"/>" + subject;
        String from = "<param name=\"FromValue\" value=\"me@example.com\"/>";
        String to = "<param name=\"To\" value=\"you@example.com\"/>";
        // A From of one space counts as none.
        assertTrue(loadFails("nofrom", server + to + "<param name=\"FromValue\" value=\" \"/>")
                .contains("No From address specified"));
        assertTrue(loadFails("noto", server + from + "<param name=\"To\" value=\"\"/>").contains("You must specify at least one recipient: To, CC, and/or BCC"));
        assertTrue(loadFails("badto", server + from + "<param name=\"To\" value=\"a@@b\"/>")
                .contains("Invalid To address: 'a@@b'"));
        assertTrue(loadFails("noserver", subject + from + to + "<param name=\"SmtpServer\" value=\"\"/>")
                .contains("No SMTP Server Host specified"));
        // ToContains makes To a field name, and the input stream has no such field.
        assertTrue(loadFails("nofield", server + from + "<param name=\"To\" value=\"Recipient\"/>"
                + "<param name=\"ToContains\" value=\"Schema field name\"/>")
                .contains("No To field named 'Recipient' is present in input stream"));
        assertTrue(loadFails("nofile", server + from + to + "<param name=\"Attachments.0\" value=\"/no/such/file\"/>")
                .contains("Attachment /no/such/file cannot be located"));
        assertTrue(loadFails("listtype", server + from + to + "<param name=\"AttachmentsField\" value=\"Files\"/>")
                .contains("Field 'Files' must be of type list<string>"));
        // XHeaders.0.0 is the header name and XHeaders.0.1 the field giving its value; that field
        // is absent.
        assertTrue(loadFails("xheader", server + from + to + "<param name=\"XHeaders.0.0\" value=\"X-Note\"/>"
                + "<param name=\"XHeaders.0.1\" value=\"note\"/>")
                .contains("No X-Headers field named 'note' is present in input stream"));
    }

    /**
     * The PARAMS token in EmailOne.sbapp takes the parameter elements; the application file is
     * written under the container's name.
     */
    private static String loadFails(String container, String params) throws Exception {
        return TestApps.loadFails(server, "EmailOne.sbapp", dir.getRoot(), container, "PARAMS", params);
    }
}
