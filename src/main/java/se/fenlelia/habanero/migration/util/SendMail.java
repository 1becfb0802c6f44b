package se.fenlelia.habanero.migration.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal SMTP client. The constructor connects and sends the envelope and headers, appendContent
 * adds the body, and close ends the message and the session.
 */
public class SendMail {
    private static final char AT_CHAR = '@';

    private PrintWriter itsMessage;
    private BufferedReader itsReader;

    public SendMail(String from, String recipient, String cc, String bcc, String subject)
	throws IOException {
	this(null, from, recipient, cc, bcc, subject);
    }

    public SendMail(String mailhost, String from, String recipient, String cc, String bcc, String subject)
	throws IOException {
	// Port 25 is the standard SMTP port.
	this(mailhost, 25, from, recipient, cc, bcc, subject);
    }

    public SendMail(String mailhost, int port, String from, String recipient, String cc, String bcc,
	    String subject)
	throws IOException {
	int i;
	if (from == null) throw new IllegalArgumentException("Missing from");

	List<String> mailHosts = new ArrayList<String>();
	if (mailhost != null) mailHosts.add(mailhost);
	// The local host name is used for HELO, to complete a sender without '@', and to derive server
	// names.
	String host = InetAddress.getLocalHost().getHostName();

	if (from.indexOf(AT_CHAR) < 0) from = from + AT_CHAR + host;

	// try mail.<domain> and smtp.<domain> for every parent domain of the local host
	int last = host.lastIndexOf('.');
	i = 0;
	for (;;) {
	    // Candidates are built from every dot but the last, so host "x.dept.corp.se" adds
	    // mail/smtp for ".dept.corp.se" and ".corp.se" but not ".se"; a host without dots adds
	    // none.
	    i = host.indexOf('.', i);
	    if (i >= 0 && i < last) {
		mailHosts.add("mail" + host.substring(i));
		mailHosts.add("smtp" + host.substring(i));
		i++;
	    } else break;
	}

	// Explicit host first, then derived names, then the local host itself and "localhost" as last
	// resort; the first host that accepts the connection wins.
	mailHosts.add(host);
	mailHosts.add("localhost");

	Socket socket = null;

	// Only unknown-host and refused-connection failures move on to the next candidate; any other
	// IOException escapes the constructor.
	for (String s : mailHosts) {
	    try {
		socket = new Socket(s, port);
		itsMessage = new PrintWriter(socket.getOutputStream());
		break;
	    } catch (UnknownHostException uhe) {
		;
	    } catch (ConnectException ce) {
		;
	    }
	}

	if (socket == null || itsMessage == null)
	    throw new IllegalArgumentException("Cannot find mail-server from host " + host);

	itsReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

	// Each command waits for the server's reply; a rejected sender or recipient ends the mail with
	// an IOException. Cc and bcc are envelope recipients too; only cc is named in the headers.
	reply("connect");
	command("HELO " + host);
	command("MAIL From: " + from);

	command("RCPT To: " + recipient);
	// Cc and bcc are used only when they contain '@'; the recipient is sent as given.
	if (cc != null && cc.indexOf(AT_CHAR) > -1) {
	    command("RCPT To: " + cc);
	}
	if (bcc != null && bcc.indexOf(AT_CHAR) > -1) {
	    command("RCPT To: " + bcc);
	}

	command("DATA");

	line("X-Mailer: Java using a Socket");
	line("From: " + from);
	line("To: " + recipient);
	if (cc != null && cc.indexOf(AT_CHAR) > -1) {
	    line("Cc: " + cc);
	}

	line("Subject: " + subject);
	// The blank line ends the header block; whatever is appended afterwards is the body.
	line("");

    }

    /** Writes a line ended by CR LF, as SMTP wants. */
    private void line(String line) {
	itsMessage.print(line + "\r\n");
    }

    /** Writes a command and reads the server's reply to it. */
    private void command(String command) throws IOException {
	line(command);
	reply(command);
    }

    /** Reads a reply, all lines of a multi-line one; a code of 400 or more is an error. */
    private void reply(String command) throws IOException {
	itsMessage.flush();
	String reply;
	do {
	    reply = itsReader.readLine();
	    if (reply == null) throw new IOException("Mail server closed the connection after " + command);
	} while (reply.length() > 3 && reply.charAt(3) == '-');
	// Reply codes starting with 4 or 5 are SMTP failures.
	if (reply.charAt(0) >= '4') throw new IOException("Mail server answered " + reply + " to " + command);
    }

    public void appendContent(String message) {
	// Line endings become CR LF; "a\r\nb\n" first turns into "a\nb\n" and then into "a\r\nb\r\n",
	// so none is doubled.
	itsMessage.print(message.replace("\r\n", "\n").replace("\n", "\r\n"));
    }

    public PrintWriter getPrintWriter() {
	// Text written here goes out without appendContent's line-ending conversion.
	return itsMessage;
    }

    public void close() throws IOException {
	// CRLF, dot, CRLF terminates the DATA section; the body must not contain a line with a single
	// dot.
	itsMessage.print("\r\n.\r\n");
	// The server replies once the whole message has been received.
	reply("DATA");

	command("QUIT");

	// Closing the writer also closes the socket output; the reader is closed afterwards for the
	// input side.
	itsMessage.close();
	itsReader.close();

    }

    /**
     * Sends a test mail through the first mail server that can be reached from this host.
     */
    public static void main(String[] arg) {

	try {
	    SendMail m = new SendMail("sender@mail.example", "recipient@mail.example", null,
		    null,
		    "testsubject");
	    m.appendContent("hej\n");
	    m.appendContent("Ett litet testmail, för att se om det går.\n\n/Bengt\n");
	    m.close();
	} catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }

}
