package app.game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game headless in MicroEmulator (its MIDlet class loader, as the README's
 * start command does) and drives it with key presses. The game's classes live in that loader, so
 * they are reached by name and reflection.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the game once for this JVM (surefire forks one JVM per test class). */
    public static synchronized void boot() throws Exception {
        if (loader != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclasspath", System.getProperty("phone.classes", "target/classes"),
                        "--rms", "memory", "--device", "device/phone240x320.xml", "app.game.STA"});
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // GameCanvas's static initializer reads the font that the canvas sets up, so the game's own thread goes first.
        for (int i = 0; i < 300 && get("STA", "canvas") == null; i++) {
            Thread.sleep(50);
        }
        waitFor("GameCanvas", "currentScreen", 4, 30000);
    }

    /** Boots, answers the sound prompt, skips the title and waits for the main menu. */
    public static void toMainMenu(boolean sound) throws Exception {
        boot();
        if (screen() == 4) {
            press(sound ? LEFT_SOFT : RIGHT_SOFT);
            waitFor("GameCanvas", "currentScreen", 0, 5000);
        }
        for (int i = 0; i < 100 && screen() != 2; i++) {
            press(FIRE);
        }
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name.indexOf('.') < 0 ? "app.game." + name : name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class, or a dotted path from it: get("GameCanvas", "currentScreen"). */
    public static Object get(String cls, String path) throws Exception {
        Class<?> c = type(cls);
        int dot = path.indexOf('.');
        Object v = field(c, dot < 0 ? path : path.substring(0, dot)).get(null);
        return dot < 0 ? v : get(v, path.substring(dot + 1));
    }

    /** A field path of an object: get(canvas(), "gameScene.board.score"). */
    public static Object get(Object obj, String path) throws Exception {
        for (String name : path.split("\\.")) {
            obj = field(obj.getClass(), name).get(obj);
        }
        return obj;
    }

    public static void set(Object obj, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? obj : get(obj, path.substring(0, dot));
        field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    public static void setStatic(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** Calls a method by name and argument count (int arguments are passed as Integer). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // A method handle, not m.invoke: after 15 calls Method.invoke generates an
                    // accessor class, which the emulator's MIDlet class loader cannot load.
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    if (!Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(target);
                    }
                    try {
                        return h.invokeWithArguments(args);
                    } catch (Exception e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new InvocationTargetException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The running GameCanvas. */
    public static Object canvas() throws Exception {
        return get("STA", "canvas.game");
    }

    public static int screen() throws Exception {
        return ((Integer) get("GameCanvas", "currentScreen")).intValue();
    }

    public static int frame() throws Exception {
        return ((Integer) get("GameCanvas", "frameTotal")).intValue();
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) throws Exception {
        int end = frame() + n;
        for (int i = 0; i < n * 40 && frame() < end; i++) {
            Thread.sleep(10);
        }
    }

    /** A key press and release as the phone sends them, then three frames. */
    public static void press(int key) throws Exception {
        Object helper = get("STA", "canvas");
        call(helper, "keyPressed", Integer.valueOf(key));
        frames(2);
        call(helper, "keyReleased", Integer.valueOf(key));
        frames(1);
    }

    public static void waitFor(String cls, String path, Object value, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!value.equals(get(cls, path)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!value.equals(get(cls, path))) {
            throw new AssertionError(cls + "." + path + " is " + get(cls, path) + ", not " + value);
        }
    }

    public static void waitScreen(int id, int timeoutMs) throws Exception {
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(id), timeoutMs);
    }
}
