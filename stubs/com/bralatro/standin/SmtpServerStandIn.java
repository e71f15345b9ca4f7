/*
 * Plain stand-in for the mail server that the test scripts' email step (tasks/emailtest/EmailThread) sends to.
 * A real mail server can't be had here, so this small SMTP receiver on 127.0.0.1 speaks the plain-socket side of
 * the exchange: it greets, answers HELO, MAIL FROM, RCPT TO, DATA (reading the message up to the lone "." line)
 * and QUIT as a mail server does, refuses commands out of order or unknown, and keeps each message it received so
 * that a test can read it. It offers no TLS, so the step's secure="true" path (TLS socket, AUTH LOGIN) is not served.
 * Start: java -cp target/classes com.bralatro.standin.SmtpServerStandIn [port]   (default: 18025)
 */
package com.bralatro.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmtpServerStandIn {

	public static final int DEFAULT_PORT = 18025;

	/** One message as received: the envelope sender and recipients, and the data up to the ending dot. */
	public static class Message {
		public final String from;
		public final List<String> to;
		public final String data;

		Message(String from, List<String> to, String data) {
			this.from = from;
			this.to = to;
			this.data = data;
		}
	}

	private final ServerSocket server;
	private final List<Message> received = Collections.synchronizedList(new ArrayList<Message>());

	public SmtpServerStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "SmtpServerStandIn");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		new SmtpServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Thread.currentThread().join();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// Already closed
		}
	}

	/** Every message received so far, oldest first. */
	public List<Message> received() {
		synchronized (received) {
			return new ArrayList<Message>(received);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				Thread session = new Thread(() -> session(client), "SmtpServerStandIn session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One SMTP session; a client that leaves early (EmailThread stops reading at the first "Ok") is read to its end. */
	private void session(Socket client) {
		String host = client.getLocalAddress().getHostAddress();
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			reply(out, "220 " + host + " ESMTP");
			boolean greeted = false;
			String from = null;
			List<String> to = new ArrayList<String>();
			for (String line; (line = in.readLine()) != null;) {
				String command = line.toUpperCase();
				if (command.startsWith("HELO")) {
					if (line.trim().length() <= 4) {
						reply(out, "501 Syntax: HELO hostname");
					} else {
						greeted = true;
						from = null;
						to.clear();
						reply(out, "250 " + host);
					}
				} else if (command.startsWith("MAIL FROM:")) {
					if (!greeted) {
						reply(out, "503 5.5.1 Error: send HELO/EHLO first");
					} else if (from != null) {
						reply(out, "503 5.5.1 Error: nested MAIL command");
					} else {
						from = address(line);
						reply(out, "250 2.1.0 Ok");
					}
				} else if (command.startsWith("RCPT TO:")) {
					if (from == null) {
						reply(out, "503 5.5.1 Error: need MAIL command");
					} else {
						to.add(address(line));
						reply(out, "250 2.1.5 Ok");
					}
				} else if (command.equals("DATA")) {
					if (to.isEmpty()) {
						reply(out, "554 5.5.1 Error: no valid recipients");
						continue;
					}
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						// A leading dot of a data line is doubled by the sender (RFC 5321 4.5.2)
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					}
					if (line == null) {
						return;
					}
					received.add(new Message(from, new ArrayList<String>(to), data.toString()));
					reply(out, "250 2.0.0 Ok: queued as " + received.size());
					from = null;
					to.clear();
				} else if (command.equals("QUIT")) {
					reply(out, "221 2.0.0 Bye");
					return;
				} else {
					reply(out, "502 5.5.2 Error: command not recognized");
				}
			}
		} catch (IOException e) {
			// The client went away
		}
	}

	private static String address(String line) {
		String value = line.substring(line.indexOf(':') + 1).trim();
		if (value.startsWith("<") && value.indexOf('>') > 0) {
			value = value.substring(1, value.indexOf('>'));
		}
		return value;
	}

	/** A client that has already closed (after the "Ok" it waits for) cannot take the reply; reading goes on. */
	private static void reply(OutputStream out, String text) {
		try {
			out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			// The client stopped reading
		}
	}
}
