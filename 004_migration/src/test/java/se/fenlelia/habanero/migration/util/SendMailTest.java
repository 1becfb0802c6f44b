package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class SendMailTest {

    /** Plain SMTP on port 25 of the mail host: a listener of the test's own receives it. */
    @Test
    void mailsEachRecipientOfTheConfiguration() throws Exception {
        DzoConf conf = new DzoConf();
        conf.parseXml(new StringReader(DzoConfTest.CONF));
        try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                StringBuilder sb = new StringBuilder();
                try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                    for (String line = in.readLine(); line != null && !line.equals("QUIT"); line = in.readLine())
                        sb.append(line).append('\n');
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return sb.toString();
            });
            new DzoConf.Mailer(conf, "Schema changed") {
                @Override
                public void writeMail(SendMail mail, Map<String, Object> recipient) {
                    mail.appendContent("alter table item add column title varchar(40)\n");
                }
            }.mail();
            String text = received.get();
            assertTrue(text.contains("RCPT To: ops@mail.example"), text);
            assertTrue(text.contains("Subject: Schema changed"), text);
            assertTrue(text.contains("alter table item add column title varchar(40)"), text);
        }
    }
}
