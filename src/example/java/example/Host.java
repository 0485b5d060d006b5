package example;

import jakarta.resource.cci.ConnectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.glassfish.embeddable.CommandResult;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;

/**
 * Embedded GlassFish with the adapter deployed: what an administrator does, from code. The .rar
 * is the one the build made, named by the system property "rar".
 */
public final class Host {

	public static final String ADAPTER = "cicseci";

	private static Host shared;

	private final GlassFishRuntime runtime;
	private final GlassFish glassfish;

	private Host() throws GlassFishException {
		GlassFishProperties properties = new GlassFishProperties();
		properties.setPort("http-listener", 18080);
		properties.setPort("https-listener", 18181);
		runtime = GlassFishRuntime.bootstrap();
		glassfish = runtime.newGlassFish(properties);
		glassfish.start();
		glassfish.getDeployer().deploy(new File(System.getProperty("rar")), "--name=" + ADAPTER);
	}

	public static Host start() throws GlassFishException {
		return new Host();
	}

	/** One server for a whole test run: a JVM can boot only one. It stops as the JVM exits. */
	public static synchronized Host shared() throws GlassFishException {
		if (shared == null) {
			shared = new Host();
			Runtime.getRuntime().addShutdownHook(new Thread(shared::stop));
		}
		return shared;
	}

	/**
	 * Creates a connector connection pool with the given options (such as --matchconnections=true)
	 * and Name=Value properties, binds it at jndiName, and looks the factory up.
	 */
	public ConnectionFactory pool(String jndiName, String[] options, String... properties)
		throws GlassFishException, NamingException {
		String pool = jndiName.replace('/', '_');
		List<String> args = new ArrayList<>(List.of("--raname=" + ADAPTER,
			"--connectiondefinition=" + ConnectionFactory.class.getName()));
		args.addAll(Arrays.asList(options));
		if (properties.length > 0) {
			List<String> escaped = new ArrayList<>();
			for (String property : properties) {
				escaped.add(property.replace(":", "\\:"));
			}
			args.add("--property");
			args.add(String.join(":", escaped));
		}
		args.add(pool);
		run("create-connector-connection-pool", args.toArray(new String[0]));
		run("create-connector-resource", "--poolname=" + pool, jndiName);
		return (ConnectionFactory) new InitialContext().lookup(jndiName);
	}

	/** Runs an admin command; a failing one throws with what it printed. */
	public String run(String command, String... args) throws GlassFishException {
		CommandResult result = glassfish.getCommandRunner().run(command, args);
		if (result.getExitStatus() == CommandResult.ExitStatus.FAILURE) {
			throw new GlassFishException(command + " failed: " + result.getOutput());
		}
		return result.getOutput();
	}

	public void stop() {
		try {
			glassfish.getDeployer().undeploy(ADAPTER, "--cascade=true");
			glassfish.stop();
			glassfish.dispose();
			runtime.shutdown();
		} catch (GlassFishException e) {
			e.printStackTrace();
		}
	}
}
