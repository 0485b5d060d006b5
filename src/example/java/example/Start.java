package example;

import com.ibm.jakarta.connector2.cics.ECIInteractionSpec;

import eis.BackEnd;

import jakarta.resource.cci.Connection;
import jakarta.resource.cci.ConnectionFactory;
import jakarta.resource.cci.Interaction;
import jakarta.resource.cci.InteractionSpec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start: boots embedded GlassFish, deploys the built .rar, creates a connection pool with the
 * given properties and the resource eis/ECI, installs the program UPPER in the stand-in back end,
 * runs one SYNC_SEND_RECEIVE call with the given COMMAREA, prints the reply and shuts down.
 *
 * Arguments: COMMAREA [Property=Value ...], for example HELLO ServerName=CICSA TranName=MIRR
 */
public final class Start {

	public static void main(String[] args) throws Exception {
		String text = (args.length > 0) ? args[0] : "";
		BackEnd.install("UPPER", call -> call.commarea = (new String(call.commarea, StandardCharsets.UTF_8).toUpperCase()
			+ " (server " + call.settings.getProperty("serverName") + ", tran " + call.request.tranName
			+ ", user " + call.userId + ")").getBytes(StandardCharsets.UTF_8));
		Host host = Host.start();
		try {
			ConnectionFactory factory = host.pool("eis/ECI", new String[0], Arrays.copyOfRange(args, 1, args.length));
			Connection connection = factory.getConnection();
			Interaction interaction = connection.createInteraction();
			Commarea reply = new Commarea("");
			interaction.execute(new ECIInteractionSpec(InteractionSpec.SYNC_SEND_RECEIVE, "UPPER"), new Commarea(text), reply);
			System.out.println("Reply from UPPER: " + reply);
			connection.close();
		} finally {
			host.stop();
		}
	}
}
