// Stand-in for the host platform's class enhancement of managed classes: a Java agent, attached to
// this JVM when the platform starts, makes every constructor of a class annotated @Managed (or of
// a subclass of one) register the new object in the store, and makes @Asynchronous methods run
// after the calling transaction commits. Without the agent (no attach support) objects join the
// store when the platform first sees them and @Asynchronous methods run at once.
package com.kabira.platform;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;

import java.lang.reflect.Method;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

final class ManagedAgent {
	private static final System.Logger LOG = System.getLogger(ManagedAgent.class.getName());

	private ManagedAgent() {
	}

	static void install() {
		try {
			new AgentBuilder.Default()
					.disableClassFormatChanges()
					.with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
					.ignore(nameStartsWith("net.bytebuddy.").or(nameStartsWith("java.")).or(nameStartsWith("jdk.")))
					.type(hasSuperType(isAnnotatedWith(named("com.kabira.platform.annotation.Managed"))).and(not(isInterface())))
					.transform((builder, type, loader, module, domain) -> builder
							.visit(Advice.to(Constructed.class).on(isConstructor()))
							.visit(Advice.to(Deferred.class).on(isMethod()
									.and(isAnnotatedWith(named("com.kabira.platform.annotation.Asynchronous"))))))
					.installOn(ByteBuddyAgent.install());
		} catch (RuntimeException | LinkageError e) {
			LOG.log(System.Logger.Level.WARNING, "managed class agent not attached (" + e
					+ "); objects join the store when first used and @Asynchronous methods run at once");
		}
	}

	/** Inlined at the end of each constructor of a managed class. */
	public static final class Constructed {
		private Constructed() {
		}

		@Advice.OnMethodExit
		static void exit(@Advice.This Object self, @Advice.Origin Class<?> type) {
			SharedMemory.constructed(self, type);
		}
	}

	/** Inlined at the start of each @Asynchronous method. */
	public static final class Deferred {
		private Deferred() {
		}

		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
		static boolean enter(@Advice.This(optional = true) Object self, @Advice.Origin Method method,
				@Advice.AllArguments Object[] args) {
			return SharedMemory.deferAsynchronous(self, method, args);
		}
	}
}
