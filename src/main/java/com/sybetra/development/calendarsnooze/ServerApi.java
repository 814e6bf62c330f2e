/*
 * Sends short text messages by email over SMTP on a background thread. A salted MD5 digest of the
 * text is prepended as the first line. sendConfirmation builds the text from a key, the default
 * locale and a message. sendServerMessage then builds an SmtpAuthenticator, with the password read
 * from a system property, calls sendMail, and reports through a ServerCallback. JsseProvider is
 * added as a security provider once, when SmtpAuthenticator is first loaded.
 */
package com.sybetra.development.calendarsnooze;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ServerApi {

	// no Handler available here, override these return methods (either will be called)
	abstract static class ServerCallback {
		/**
		 * Both methods run on the sender thread, not the caller's, so overrides that touch the UI
		 * must move to the main thread themselves.
		 */
		public void onSuccess() {
			AppLog.debug("mailSender", "Email successfully sent");
		}
		
		public void onFailure(Exception e) {
			AppLog.error("mailSender", "Exception while sending: " + e);
		}
	}
	
	
	public static void sendServerMessage(final String msgPrefix, final String msgText, final ServerCallback callback) {
		// Each call starts its own named thread, and calls are not queued or ordered.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SmtpAuthenticator mailer = new SmtpAuthenticator("relay@mail.example", System.getProperty("calendarsnooze.smtp.password", "YOUR_SMTP_PASSWORD"));
				try {
					// For example, text abc becomes the digest, a newline, then abc. A null
					// msgText throws here and reaches onFailure.
					String signedMsgText = ServerApi.md5Hash(msgText) + "\n" + msgText;
					// The subject is svr- plus the lowercased prefix, so CFM gives svr-cfm. Sender
					// and recipient are the same fixed address.
					mailer.sendMail("svr-" + msgPrefix.toLowerCase(), signedMsgText, "relay@mail.example", "relay@mail.example");
					// Reached only after Transport.send returns. Any exception goes to onFailure
					// instead.
					callback.onSuccess();
					
				} catch (Exception e) {
					e.printStackTrace();
					callback.onFailure(e);
				}
			}
		}, "CS_ServerMessageSender").start();
	}
	
	public static void sendConfirmation(final String key, final String msg, final ServerCallback callback) {
		// Produces three lines: the key, the locale such as en_US, and the message.
		String msgText = key + "\n" + Locale.getDefault().toString() + "\n" + msg;
		sendServerMessage("CFM", msgText, callback);
	}

	/**
	 * Generates a string representing the md5 checksum of the message
	 * @param msg text to hash
	 * @return md5 representation
	 */
	public static String md5Hash(String msg) {
		// The text is trimmed before hashing, so surrounding whitespace does not change the
		// digest, although the message is sent untrimmed.
		String vsig = "YOUR_SIGNATURE_SALT" + msg.trim();
		
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(vsig.getBytes());
			byte[] buf = m.digest();
			
			StringBuilder hex = new StringBuilder();
			// Bytes are written in hex without zero padding, so 0x0a gives a rather than 0a and
			// the result can be shorter than 32 characters. A receiver checking it must format the
			// digest the same way.
			for (byte b: buf)
				hex.append(Integer.toHexString(b & 0xff));
			
			vsig = hex.toString();
			
		} catch (NoSuchAlgorithmException e) {
			// nothing, will return the salted plaintext string on error
		}
		
		return vsig;
	}

	
	// SMTP support classes
	
	public static class JsseProvider extends Provider {

        public JsseProvider() {
            super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
            // Maps the SSLContext, KeyManagerFactory and TrustManagerFactory names to
            // implementation class names, inside a privileged action.
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return registerServices();
                }

                public Void registerServices() {
                    // Note: All these classes reside in the org.apache.harmony.xnet
                    // project.
                    JsseProvider.this.put("SSLContext.TLS", "org.apache.harmony.xnet.provider.jsse.SSLContextImpl");
                    JsseProvider.this.put("Alg.Alias.SSLContext.TLSv1", "TLS");
                    JsseProvider.this.put("KeyManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.KeyManagerFactoryImpl");
                    JsseProvider.this.put("TrustManagerFactory.X509", "org.apache.harmony.xnet.provider.jsse.TrustManagerFactoryImpl");
                    return null;
                }
            });
        }
    }
	
	public static class SmtpAuthenticator extends Authenticator {
		/**
		 * The SMTP host comes from a system property, with a built-in default.
		 */
		private String host = System.getProperty("calendarsnooze.smtp.host", "smtp.googlemail.com");
		private String password;
		private String user;
		private Session session;
		
		static {
			// Runs once per class load. Security.addProvider returns -1 and changes nothing when a
			// provider with the same name is already installed.
			Security.addProvider(new JsseProvider());
		}
		
		public SmtpAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
			
			Properties props = new Properties();
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", System.getProperty("calendarsnooze.smtp.port", "587"));
			// getDefaultInstance shares one Session per process, so the properties given by the
			// first SmtpAuthenticator also apply to later ones.
			session = Session.getDefaultInstance(props, this);
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// JavaMail calls this when the server requests login, which mail.smtp.auth enables.
			return new PasswordAuthentication(user, password);
		}
		
		/**
		 * Read-only source: every getInputStream call gives a new stream over the same bytes. A
		 * null type is reported as application/octet-stream.
		 */
		public class ByteArrayDataSource implements DataSource {
			private byte[] data;
			private String type;
			
			public ByteArrayDataSource (byte[] data, String type) {
				super();
				this.data = data;
				this.type = type;
			}
			
			public String getContentType() {
				if (type == null) {
					return "application/octet-stream";
					
				} else {
					return type;
				}
			}
			
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}
			
			public String getName() {
				return "ByteArrayDataSource";
			}
			
			public OutputStream getOutputStream() throws IOException {
				throw new IOException("Not Supported");
			}
		}
		
		public void sendMail(String subject, String body, String sender, String recipients) throws MessagingException {
			sendMailWithContentType(subject, body, sender, recipients, "text/plain");
		}
		
		public void sendMailWithContentType(String subject, String body, String sender, String recipients, String contentType)
				throws MessagingException {
			try {
				MimeMessage message = new MimeMessage(session);
				DataHandler handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), contentType));
				message.setSender(new InternetAddress(sender));
				message.setSubject(subject);
				message.setDataHandler(handler);
				// A comma after the first character switches to list parsing, so a,b gives two
				// recipients. Otherwise the whole string is one address.
				if (recipients.indexOf(',') > 0)
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
				else
					message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
				// Connects using the session's host and port with STARTTLS, sends the message, and
				// closes the connection.
				Transport.send(message);
				
			} catch (Exception e) {
				// Logs the error and rethrows it, so sendServerMessage still reaches onFailure.
				AppLog.error("mailSender", "Error in sending: " + e.toString());
				throw e;
			}
		}
	}

}
