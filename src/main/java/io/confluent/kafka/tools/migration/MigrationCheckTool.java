/*
 * Parses the command line and hands the controller config path to PreflightCheckCommand or
 * StatusCommand, which write their report to the given stream. The static helpers are shared by
 * both commands. One loads and checks the controller config, one reads the migration flag, and one
 * opens a ZooKeeper client that the caller must close. execute never exits and writes only to the
 * stream it is given, while main turns every outcome into an exit code.
 */
package io.confluent.kafka.tools.migration;

import java.io.IOException;
import java.io.PrintStream;
import java.util.OptionalInt;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.zk.KafkaZkClient;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;
import net.sourceforge.argparse4j.internal.HelpScreenException;

import org.apache.kafka.common.utils.Exit;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.config.KRaftConfigs;

/**
 * The command-line tool that an operator runs against a ZooKeeper-mode cluster and the config
 * file of its KRaft controller: `preflight-check` says whether the migration to KRaft may start,
 * `status` says which migration mode the cluster appears to be in.
 */
public final class MigrationCheckTool {
    static final String BANNER = "======================================================================";

    public static void main(String[] args) {
        int exitCode = 0;
        // With -h the parser prints help and throws HelpScreenException, a subclass of
        // ArgumentParserException, so its catch must come first; help then exits with 0.
        try {
            execute(args, System.out);
        } catch (HelpScreenException e) {
            // The parser has printed the help.
        } catch (ArgumentParserException e) {
            // Bad usage, such as a missing --controller-config or a non-integer
            // --expected-num-brokers, is reported by the parser and exits with 1.
            e.getParser().handleError(e);
            exitCode = 1;
        } catch (Throwable e) {
            // Every other failure, a MigrationCheckException included, prints only its message, so
            // check messages must make sense on their own.
            System.err.println(e.getMessage());
            exitCode = 1;
        }
        Exit.exit(exitCode);
    }

    public static void execute(String[] args, PrintStream out) throws Exception {
        ArgumentParser parser = ArgumentParsers.newArgumentParser("migration-check-tool")
            .defaultHelp(true)
            .description("Checks a ZooKeeper-mode Kafka cluster and the config of its KRaft " +
                "controller for the migration to KRaft.");
        Subparsers subparsers = parser.addSubparsers().dest("command");
        Subparser preflight = subparsers.addParser("preflight-check")
            .help("Check whether the cluster may start its migration to KRaft.");
        addControllerConfigArgument(preflight);
        preflight.addArgument("--expected-num-brokers")
            .type(Integer.class)
            .help("The number of brokers that must be registered in ZooKeeper.");
        addControllerConfigArgument(subparsers.addParser("status")
            .help("Report which migration mode the cluster appears to be in."));

        Namespace namespace = parser.parseArgs(args);
        // argparse4j stores --controller-config under controller_config, with dashes turned into
        // underscores; both subparsers make it required, so it is set here.
        String controllerConfigPath = namespace.getString("controller_config");
        if (namespace.getString("command").equals("preflight-check")) {
            // Null when the flag is omitted, which becomes an empty OptionalInt and skips the
            // broker-count check; --expected-num-brokers 3 gives OptionalInt.of(3).
            Integer expectedNumBrokers = namespace.getInt("expected_num_brokers");
            PreflightCheckCommand.run(out, controllerConfigPath, expectedNumBrokers == null ?
                OptionalInt.empty() : OptionalInt.of(expectedNumBrokers));
        } else {
            // The only other subparser is status, so any command that is not preflight-check lands
            // here.
            StatusCommand.run(out, controllerConfigPath);
        }
    }

    private static void addControllerConfigArgument(Subparser subparser) {
        subparser.addArgument("--controller-config")
            .required(true)
            .help("The config file of the KRaft controller that runs the migration.");
    }

    /**
     * Load the controller config file and check that it is a controller's.
     */
    static Properties loadControllerConfig(PrintStream out, String path)
            throws IOException, MigrationCheckException {
        out.println("Checking controller config...");
        // A file that cannot be read fails here with an IOException, before any check runs.
        Properties props = Utils.loadProps(path);
        // The value must equal controller exactly, so a missing process.roles and a combined
        // broker,controller fail the same way.
        if (!"controller".equals(props.getProperty(KRaftConfigs.PROCESS_ROLES_CONFIG))) {
            throw new MigrationCheckException("Invalid controller configuration: process.roles " +
                "must be set to 'controller'. Did you pass the wrong configuration file?");
        }
        return props;
    }

    static boolean migrationEnabled(Properties controllerProps) {
        // parseBoolean gives true only for true in any letter case; an absent key or any other
        // text counts as disabled.
        return Boolean.parseBoolean(controllerProps.getProperty(KRaftConfigs.MIGRATION_ENABLED_CONFIG));
    }

    /**
     * Connect to ZooKeeper as the controller itself would.
     */
    static KafkaZkClient createZkClient(KafkaConfig config) {
        // The caller owns the open client and must close it; both commands do so with
        // try-with-resources. Its connection settings come from the controller's config.
        return KafkaZkClient.createZkClient("MigrationCheckTool", Time.SYSTEM, config,
            KafkaServer.zkClientConfigFromKafkaConfig(config, false));
    }
}
