// The command line's launcher: runs the @Command class named by the first argument.
package oracle.dbtools.common.app;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.Injector;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rt.config.setup.SchemaInstaller;

/**
 * {@code CommandLine <command> [--option [value]]... [argument]...}. The configuration folder is the system property
 * {@code config.dir}, the war the system property {@code war}; both are handed to the command through the same
 * injector as the web start ({@code @Named("conf-folder")}, {@code @Named("war")}), and the schema installer as the value
 * {@code installer}.
 */
public final class CommandLine {

    private CommandLine() {
    }

    /**
     * The JVM is only forced to exit on failure, so after a successful command main returns and
     * the JVM ends normally when its other non-daemon threads finish.
     */
    public static void main(String[] args) {
        int status = run(System.err, args);
        if (status != 0) {
            System.exit(status);
        }
    }

    /** Runs the command and answers the exit status: 0 when it succeeded, else 1 with the reason printed. */
    public static int run(PrintStream err, String... args) {
        ClassLoader loader = CommandLine.class.getClassLoader();
        Injector injector = ApplicationContext.loadServices(loader);
        // An empty argument list and an unknown command name both give null, so both print the
        // usage and answer 1.
        Class<?> type = args.length == 0 ? null : command(injector, args[0]);
        if (type == null) {
            err.println(usage(injector));
            return 1;
        }
        // The folder is checked only after the command is found, so an unknown command shows the
        // usage even when config.dir is unset.
        String folder = System.getProperty("config.dir");
        if (folder == null) {
            err.println("Set the configuration folder in the system property config.dir");
            return 1;
        }
        // The finally block pairs ServiceLocator.teardown with this setup for every outcome of the
        // try, success or exception.
        ServiceLocator.setup(loader);
        // The constructor binds the absolute configuration folder under conf-folder, and
        // try-with-resources closes the injector once the command ends or fails.
        try (ApplicationContext app = new ApplicationContext(null, new File(folder).getAbsoluteFile(), System.out, err,
                injector)) {
            // This binding must come before newInstance so that the command's constructor can
            // inject the war; the default is a path relative to the working directory, made
            // absolute.
            injector.bind(File.class, "war", new File(System.getProperty("war", "target/war.war")).getAbsoluteFile());
            CommandProvider command = (CommandProvider) injector.newInstance(type);
            Map<String, Object> values = values(type.getAnnotation(Command.class), args);
            // This is put after parsing, so a command argument or option named installer is
            // replaced by the class.
            values.put("installer", SchemaInstaller.class);
            command.execute(values);
            return 0;
        } catch (Exception e) {
            err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            return 1;
        } finally {
            ServiceLocator.teardown();
        }
    }

    /** Options by name (a flag's value is a Boolean, FALSE when absent), then the arguments in their order. */
    static Map<String, Object> values(Command command, String... args) {
        // Flags start out FALSE, so each flag has an entry even when absent, while an absent value
        // option has none; for example, a command with flag force and argument name given "cmd
        // --force x" yields {force=TRUE, name=x}.
        Map<String, Object> values = new HashMap<>();
        for (Option option : command.options()) {
            if (!option.hasArgument()) {
                values.put(option.name(), Boolean.FALSE);
            }
        }
        int argument = 0;
        // The loop starts at 1 because args[0] is the command name.
        for (int i = 1; i < args.length; i++) {
            // A word starting with "--" must name a declared option, because option throws rather
            // than answering null, so it is never taken as an argument.
            Option option = args[i].startsWith("--") ? option(command, args[i].substring(2)) : null;
            if (option == null) {
                Argument[] arguments = command.arguments();
                if (argument >= arguments.length) {
                    throw new IllegalArgumentException("Unexpected argument: " + args[i]);
                }
                values.put(arguments[argument++].name(), args[i]);
            } else if (!option.hasArgument()) {
                values.put(option.name(), Boolean.TRUE);
            } else if (i + 1 < args.length) {
                // ++i takes the next word as the value even when it starts with "--", and skips it
                // in the loop.
                values.put(option.name(), args[++i]);
            } else {
                throw new IllegalArgumentException("The option --" + option.name() + " needs a value");
            }
        }
        // Every declared argument is required: too few fail here, and too many already failed at
        // the check above.
        if (argument < command.arguments().length) {
            throw new IllegalArgumentException("Missing argument: " + command.arguments()[argument].name());
        }
        return values;
    }

    private static Option option(Command command, String name) {
        for (Option option : command.options()) {
            if (option.name().equals(name)) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown option: --" + name);
    }

    private static Class<?> command(Injector injector, String name) {
        for (Class<?> c : injector.provided()) {
            Command command = c.getAnnotation(Command.class);
            if (command != null && command.name().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The documented commands, each with its description, options and arguments. */
    private static String usage(Injector injector) {
        StringBuilder usage = new StringBuilder("Usage: <command> [options] [arguments], the command one of:");
        for (Class<?> c : injector.provided()) {
            Command command = c.getAnnotation(Command.class);
            // A command that is not documented can still be run by name but is left out of the
            // usage.
            if (command != null && command.documented()) {
                usage.append("\n  ").append(command.name()).append(": ").append(text(command.description()));
                for (Option option : command.options()) {
                    usage.append("\n    --").append(option.name()).append(option.hasArgument() ? " <value>: " : ": ")
                            .append(text(option.description()));
                }
                for (Argument argument : command.arguments()) {
                    usage.append("\n    <").append(argument.name()).append(">: ").append(text(argument.description()));
                }
            }
        }
        return usage.toString();
    }

    private static String text(TranslatableText text) {
        // The id is both the bundle key and the default text, so a key missing from the bundle
        // prints the id itself; with no arguments the text is returned without MessageFormat.
        return new TranslatableMessage(text.type(), text.id(), text.id()).toString();
    }
}
