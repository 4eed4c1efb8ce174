/*
 * Sends one mail on a thread of its own: run calls send, which builds JavaMail session properties
 * from the SMTPProperties singleton, works out the sender and recipients, builds the message and
 * hands it to Transport. Fields are set through the constructor or the setters before start; cc
 * and bcc can only be given through the constructor. Exceptions from send are caught in run and
 * printed, so the thread that started the mail never sees them.
 */
package oracle.rat.tfa.util;

import java.util.Date;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.singletons.SMTPProperties;

/**
 * Sends one mail in its own thread through the SMTP server named in internal/smtp.properties
 * (SMTPProperties). The sender is smtp.from of that file (default "tfa", the name the callers
 * pass), and recipients the caller leaves null are taken from its smtp.to, smtp.cc and smtp.bcc.
 */
public class Notification extends Thread
{
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;

    public Notification()
    {
        // Names the thread "Notification"; the six-argument constructor chains here, so every
        // instance carries that name.
        super("Notification");
    }

    public Notification(String from, String to, String cc, String bcc, String subject, String message)
    {
        this();
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.message = message;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public void run()
    {
        try
        {
            send();
        }
        catch (Exception e)
        {
            // Reached for any exception from send, including address parsing and transport
            // failures, which are all reported here and not rethrown.
            Output.print("Notification : Failed to send mail to " + to + " : " + e.getMessage());
            Output.printTrace("Notification : Exception while sending mail \"" + subject + "\" to " + to + " : " + e, 1);
        }
    }

    private void send() throws MessagingException
    {
        final SMTPProperties smtp = SMTPProperties.getInstance();

        java.util.Properties props = new java.util.Properties();
        if (smtp.getHost() != null)
        {
            props.put("mail.smtp.host", smtp.getHost());
        }
        if (smtp.getPort() != null)
        {
            props.put("mail.smtp.port", smtp.getPort());
        }
        if (smtp.isSSL())
        {
            props.put("mail.smtp.ssl.enable", "true");
        }
        // Stays null unless the configuration asks for authentication, in which case the session
        // is created without credentials.
        Authenticator authenticator = null;
        if (smtp.isAuthRequired())
        {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    // The credentials are read from the singleton each time the session asks for
                    // them, not when send starts.
                    return new PasswordAuthentication(smtp.getUsername(), smtp.getPassword());
                }
            };
        }

        Session session = Session.getInstance(props, authenticator);
        session.setDebug(smtp.isDebug());

        // The configured sender overrides the caller's, while configured recipients only fill in
        // what the caller left null. For example, to "a@x" with smtp.to "b@x" goes to a@x.
        String sender = smtp.getFromAddress() != null ? smtp.getFromAddress() : from;
        String toAddr = to != null ? to : smtp.getToAddress();
        String ccAddr = cc != null ? cc : smtp.getCcAddress();
        String bccAddr = bcc != null ? bcc : smtp.getBccAddress();

        // A null or blank recipient only writes a trace and returns, so no failure is printed and
        // no log entry is written.
        if (toAddr == null || toAddr.trim().length() == 0)
        {
            Output.printTrace("Notification : No recipient for mail \"" + subject + "\", not sent", 1);
            return;
        }

        MimeMessage mail = new MimeMessage(session);
        if (sender != null)
        {
            mail.setFrom(new InternetAddress(sender));
        }
        else
        {
            // With no sender known, the no-argument setFrom lets JavaMail pick a default address.
            mail.setFrom();
        }
        // InternetAddress.parse accepts a comma-separated list, so several recipients can share
        // one string.
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddr));
        if (ccAddr != null && ccAddr.trim().length() > 0)
        {
            mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddr));
        }
        if (bccAddr != null && bccAddr.trim().length() > 0)
        {
            mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddr));
        }
        mail.setSubject(subject != null ? subject : "");
        mail.setText(message != null ? message : "");
        mail.setSentDate(new Date());

        Output.printTrace("Notification : Sending mail \"" + subject + "\" to " + toAddr + " through " + smtp, 3);
        Transport.send(mail);
        // Written only when Transport.send returned without throwing.
        LogFile.writeLog("Notification : Mail \"" + subject + "\" sent to " + toAddr);
    }
}
