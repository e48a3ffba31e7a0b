package ri.core.web.mail;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** Sends e-mail through an SMTP server (as Gmail wants it: authenticated, STARTTLS when offered); hands the work on to Jakarta Mail. */
public class EmailUtil
{
    /** to, cc and bcc are comma-separated address lists; any of them may be null */
    public static void sendGmail(String host, String port, final String from, final String pwd,
                                 String to, String cc, String bcc, String subject, String body) throws MessagingException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        if(port != null) props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(props, new Authenticator()
        {
            protected PasswordAuthentication getPasswordAuthentication() {return new PasswordAuthentication(from, pwd);}
        });

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        if(to != null)  msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if(cc != null)  msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        if(bcc != null) msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        msg.setSubject(subject);
        msg.setText(body);
        Transport.send(msg);
    }
}
