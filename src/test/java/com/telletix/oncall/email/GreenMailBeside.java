/*
 * Starts a standalone mail server bound to the loopback address and registers the polled mailbox
 * once the server is running. It then prints the ports actually bound and parks the main thread,
 * so the server threads keep serving.
 */
package com.telletix.oncall.email;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * GreenMail on 127.0.0.1 for a try of the program by hand (see the README): SMTP, POP3 and IMAP on
 * the ports -Dsmtp, -Dpop3, -Dimap (3025, 3110, 3143 if not given), with the mailbox the program
 * polls, oncall@mail.test (login oncall, password secret). Other addresses get a mailbox on first
 * mail, with the address as login and password. Runs until stopped.
 */
public final class GreenMailBeside {

	public static void main(String[] args) throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(Integer.getInteger("smtp", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(Integer.getInteger("pop3", 3110), "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(Integer.getInteger("imap", 3143), "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		mail.start();
		mail.setUser("oncall@mail.test", "oncall", "secret");
		System.out.println("GreenMail up: smtp " + mail.getSmtp().getPort() + ", pop3 " + mail.getPop3().getPort()
				+ ", imap " + mail.getImap().getPort());
		// A thread joining itself waits for its own end, so this call never returns; only an
		// interrupt or killing the process ends the program.
		Thread.currentThread().join();
	}

	private GreenMailBeside() {}
}
