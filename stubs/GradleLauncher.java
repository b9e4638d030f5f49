// Stand-in for Gradle's command-line client, which is not served: runs the real Gradle 8.10
// runtime in this process, with target/classes injected as the plugin classpath. Started by stubs/gradle.

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gradle.api.logging.LogLevel;
import org.gradle.initialization.DefaultBuildCancellationToken;
import org.gradle.internal.buildprocess.BuildProcessState;
import org.gradle.internal.classpath.ClassPath;
import org.gradle.internal.instrumentation.agent.AgentStatus;
import org.gradle.internal.logging.services.LoggingServiceRegistry;
import org.gradle.internal.nativeintegration.services.NativeServices;
import org.gradle.internal.service.ServiceRegistryBuilder;
import org.gradle.tooling.internal.protocol.ModelIdentifier;
import org.gradle.tooling.internal.protocol.ProgressListenerVersion1;
import org.gradle.tooling.internal.provider.ConnectionScopeServices;
import org.gradle.tooling.internal.provider.ProviderConnection;
import org.gradle.tooling.internal.provider.connection.ProviderConnectionParameters;
import org.gradle.tooling.internal.provider.connection.ProviderOperationParameters;
import org.gradle.util.GradleVersion;

public final class GradleLauncher {
    private GradleLauncher() {}

    public static void main(String[] args) {
        File projectDir = new File(".");
        // Without -g the user home is always ~/.gradle here, ignoring GRADLE_USER_HOME and
        // gradle.user.home, unlike Gradle, which honours both.
        File userHome = new File(System.getProperty("user.home"), ".gradle");
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                projectDir = new File(args[++i]);
            } else if (args[i].equals("-g")) {
                userHome = new File(args[++i]);
            } else {
                arguments.add(args[i]);
            }
        }
        File home = userHome.getAbsoluteFile();
        File dir = projectDir.getAbsoluteFile();
        // The plugin.classes property must be set. Its directory is passed in as an injected
        // plugin classpath, which the Gradle command line does not offer but Gradle TestKit does.
        File pluginClasses = new File(System.getProperty("plugin.classes")).getAbsoluteFile();
        long startTime = System.currentTimeMillis();
        ProviderConnectionParameters connectionParameters = proxy(ProviderConnectionParameters.class, (name, methodArgs) ->
            name.equals("getGradleUserHomeDir") ? home : null);
        ProgressListenerVersion1 progressListener = proxy(ProgressListenerVersion1.class, (name, methodArgs) -> null);
        ProviderOperationParameters operationParameters = proxy(ProviderOperationParameters.class, (name, methodArgs) -> {
            switch (name) {
                case "getGradleUserHomeDir": return home;
                case "getProjectDir": return dir;
                case "isEmbedded": return true;
                case "getStandardInput": return System.in;
                case "getStandardOutput": return System.out;
                case "getStandardError": return System.err;
                case "getBuildLogLevel": return LogLevel.LIFECYCLE;
                case "getStartTime": return startTime;
                case "getTasks": return Collections.emptyList();
                case "getArguments": return arguments;
                case "getEnvironmentVariables":
                case "getSystemProperties": return methodArgs[0];
                case "getInjectedPluginClasspath": return Collections.singletonList(pluginClasses);
                case "getProgressListener": return progressListener;
                default: return null;
            }
        });
        try {
            NativeServices.initializeOnClient(home, NativeServices.NativeServicesMode.fromSystemProperties());
            BuildProcessState state = new BuildProcessState(false, AgentStatus.disabled(), ClassPath.EMPTY,
                LoggingServiceRegistry.newEmbeddableLogging(), NativeServices.getInstance());
            ProviderConnection connection = ServiceRegistryBuilder.builder()
                .parent(state.getServices())
                .provider(new ConnectionScopeServices())
                .build()
                .get(ProviderConnection.class);
            connection.configure(connectionParameters, GradleVersion.current());
            connection.run(ModelIdentifier.NULL_MODEL, new DefaultBuildCancellationToken(), operationParameters);
        } catch (Throwable failure) {
            System.exit(1);
        }
        System.exit(0);
    }

    private interface Answer {
        Object get(String name, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (target, method, methodArgs) -> {
            Object value = answer.get(method.getName(), methodArgs);
            if (value == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return value;
        });
    }
}
