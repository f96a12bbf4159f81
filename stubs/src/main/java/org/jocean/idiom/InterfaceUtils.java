// Stand-in for the org.jocean idiom library: interface proxies that run each call on an ExectionLoop.
package org.jocean.idiom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceUtils {
	private static final Logger LOG = LoggerFactory.getLogger(InterfaceUtils.class);

	// Each call on the result returns at once (void methods) and runs later on the loop.
	@SuppressWarnings("unchecked")
	public static <T> T genAsyncImpl(final Class<T> cls, final T impl, final ExectionLoop loop,
			final ArgsHandler argsHandler) {
		return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(impl, args);
					}
					if (argsHandler != null) argsHandler.beforeInvoke(args);
					loop.submit(() -> invoke(impl, method, args, argsHandler));
					return null;
				});
	}

	private static void invoke(final Object impl, final Method method, final Object[] args,
			final ArgsHandler argsHandler) {
		try {
			method.invoke(impl, args);
		} catch (InvocationTargetException e) {
			LOG.warn("exception in {}: {}", method.getName(), e.getCause());
		} catch (Exception e) {
			LOG.warn("can't invoke {}: {}", method.getName(), e);
		} finally {
			if (argsHandler != null) argsHandler.afterInvoke(args);
		}
	}
}
