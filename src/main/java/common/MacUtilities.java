/*
 * Routes quit-handler and dock-icon requests to AwtUtilities first. When that call throws, it
 * falls back to the com.apple.eawt Application singleton, reached through reflection, so the class
 * has no compile-time dependency on those classes. setQuitHandler builds a dynamic QuitHandler
 * proxy that wraps the caller's Runnable.
 */
package common;

import java.awt.Image;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class MacUtilities {

	private static Object getApplication() throws Exception {
		return Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke(null);
	}

	public static void setQuitHandler(final Runnable runnable) throws Exception {
		try {
			AwtUtilities.setQuitHandler(runnable);
		}
		catch (Exception ex) {
			// Only reached when the AwtUtilities route throws; the proxy below is then registered
			// with setQuitHandler on the Application instance.
			Object app = getApplication();
			Class<?> quitHandlerIf = Class.forName("com.apple.eawt.QuitHandler");
			// Every call on the proxy runs the runnable and then calls performQuit on the second
			// argument, taken as the QuitResponse. If the runnable throws, performQuit is not
			// reached.
			Object quitHandlerIfInst = Proxy.newProxyInstance( MacUtilities.class.getClassLoader(), new Class<?>[]{quitHandlerIf}, new InvocationHandler() {

				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Class<?> quitResponseClass = Class.forName("com.apple.eawt.QuitResponse");
					Method performQuit = quitResponseClass.getMethod("performQuit");
					runnable.run();
					performQuit.invoke(args[1]);
					return null;
				}
			});
			Class.forName("com.apple.eawt.Application").getMethod("setQuitHandler", quitHandlerIf).invoke(app, quitHandlerIfInst);
		}
	}

	public static void setDockIconImage(final Image image) throws Exception {
		try {
			AwtUtilities.setIconImage(image);
		}
		catch (Exception ex) {
			Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage", Image.class).invoke(getApplication(), image);
		}
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac OS X");
	}
}
