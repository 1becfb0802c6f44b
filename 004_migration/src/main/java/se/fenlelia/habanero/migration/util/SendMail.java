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
	this(mailhost, 25, from, recipient, cc, bcc, subject);
    }

    public SendMail(String mailhost, int port, String from, String recipient, String cc, String bcc,
	    String subject)
	throws IOException {
	int i;
	if (from == null) throw new IllegalArgumentException("Missing from");

	List<String> mailHosts = new ArrayList<String>();
	if (mailhost != null) mailHosts.add(mailhost);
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

	// Commands are written without reading the server replies, so nothing here detects a rejected
	// sender or recipient.
	itsMessage.println("HELO " + host);
	itsMessage.println("MAIL From: " + from);

	itsMessage.println("RCPT To: " + recipient);
	if (cc != null && cc.indexOf(AT_CHAR) > -1) {
	    itsMessage.println("RCPT Cc:" + cc);
	}

	itsMessage.println("DATA");

	itsMessage.println("X-Mailer: Java using a Socket");
	itsMessage.println("From: " + from);
	itsMessage.println("To: " + recipient);
	if (cc != null && cc.indexOf(AT_CHAR) > -1) {
	    itsMessage.println("Cc: " + cc);
	}

	// This line is written after DATA, so it becomes part of the message text rather than an
	// envelope recipient.
	if (bcc != null && bcc.indexOf(AT_CHAR) > -1) {
	    itsMessage.println("RCPT Bcc: " + bcc);
	}

	itsMessage.println("Subject: " + subject);
	// The blank line ends the header block; whatever is appended afterwards is the body.
	itsMessage.println();

    }

    public void appendContent(String message) {
	itsMessage.print(message);
    }

    public PrintWriter getPrintWriter() {
	return itsMessage;
    }

    public void close() throws IOException {
	// CRLF, dot, CRLF terminates the DATA section; the body must not contain a line with a single
	// dot.
	itsMessage.print("\r\n.\r\n");
	itsMessage.flush();

	itsMessage.println("QUIT");
	itsMessage.flush();

	// Closing the writer also closes the socket output; the reader is closed afterwards for the
	// input side.
	itsMessage.close();
	itsReader.close();

    }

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
