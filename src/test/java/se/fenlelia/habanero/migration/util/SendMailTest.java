package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class SendMailTest {

    /**
     * Plain SMTP on port 25 of the mail host: a listener of the test's own answers each command
     * and keeps what it received; a line that does not end in CR LF is marked.
     */
    @Test
    void mailsEachRecipientOfTheConfiguration() throws Exception {
        DzoConf conf = new DzoConf();
        conf.parseXml(new StringReader(DzoConfTest.CONF));
        // Binding port 25 may need privileges on some systems. The socket is open before any mail
        // is sent, so the client's connections wait in the backlog.
        try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            // serve takes exactly two connections, one from the Mailer and one from the SendMail
            // below. get blocks until both are done.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serve(server, 2));
            new DzoConf.Mailer(conf, "Schema changed") {
                @Override
                public void writeMail(SendMail mail, Map<String, Object> recipient) {
                    mail.appendContent("alter table item add column title varchar(40)\n");
                }
            }.mail();
            SendMail mail = new SendMail("127.0.0.1", 25, "dzo@mail.example", "to@mail.example", "cc@mail.example", "bcc@mail.example", "Copies");
            mail.appendContent("to all three\n");
            mail.close();
            String text = received.get();
            assertTrue(text.contains("RCPT To: ops@mail.example"), text);
            assertTrue(text.contains("Subject: Schema changed"), text);
            assertTrue(text.contains("alter table item add column title varchar(40)"), text);
            // bcc gets an RCPT line but no header, as the assertFalse on "Bcc" checks.
            assertTrue(text.contains("RCPT To: to@mail.example\nRCPT To: cc@mail.example\nRCPT To: bcc@mail.example\nDATA\n"), text);
            assertTrue(text.contains("Cc: cc@mail.example"), text);
            assertFalse(text.contains("Bcc"), text);
            assertFalse(text.contains("<bare LF>"), text);
        }
    }

    static String serve(ServerSocket server, int mails) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < mails; i++) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    out.write("220 ready\r\n".getBytes());
                    boolean data = false;
                    // QUIT ends the session and is not recorded.
                    for (String line = readLine(in); !line.equals("QUIT"); line = readLine(in)) {
                        sb.append(line).append('\n');
                        // Inside DATA only the closing "." is answered, and DATA itself gets 354.
                        if (!data || line.equals("."))
                            out.write((line.equals("DATA") ? "354 go on\r\n" : "250 ok\r\n").getBytes());
                        // DATA sets the flag, and "." clears it.
                        data = line.equals("DATA") || data && !line.equals(".");
                    }
                    out.write("221 bye\r\n".getBytes());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = in.read();
        for (; c >= 0 && c != '\n'; c = in.read())
            b.write(c);
        // If the stream ends before a newline, serve ends with a RuntimeException, which makes
        // received.get() fail.
        if (c < 0) throw new IOException("closed");
        String line = b.toString();
        // The CR is stripped, and a line without it is marked so the test can catch a bare LF.
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line + "<bare LF>";
    }
}
