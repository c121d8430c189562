/*
 * Tests the tray-icon build watcher by serving fixed text pages from a local HTTP server and
 * running the program once in a daemon thread with one URL per page, plus one URL on a closed
 * port. The tests then read the system tray's icons, tooltips, images and dialogs. Every test
 * shares that one running program and the mutable page map, so the name-ascending order matters:
 * job3 changes a page the program keeps polling. Dialogs are found among the open windows, and
 * menu items are triggered by calling their listeners directly. job6 runs this class's own main in
 * a child JVM.
 */
package com.misanix.buildbot;

import static org.junit.Assert.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Runs the jobs through BuildBotIcon.main on an X display with a system tray; job 7 runs last, as its main replaces the icon list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildBotIconTest {
    /** In poll order: "/change" is last, so its change shows once the whole pass is done. */
    private static final Map<String, String> s_pages = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * s_base is the local server's root. s_closed points at a port that was bound and then
     * released, so normally nothing listens there.
     */
    private static String s_base, s_closed;

    @BeforeClass
    public static void watch() throws Exception {
        s_pages.put("/ok", "build successful");
        s_pages.put("/warn", "build warnings");
        s_pages.put("/fail", "build failed");
        s_pages.put("/exception", "build exception");
        s_pages.put("/worst", "build failed\nbuild successful");
        s_pages.put("/none", "idle");
        s_pages.put("/change", "build successful");
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The handler looks up the request path, without its query, in s_pages and sends that
            // page text as the whole body.
            byte[] body = s_pages.get(x.getRequestURI().getPath()).getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        s_base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The try-with-resources closes the socket at the end of the block, which frees the port
        // that was just picked.
        try (ServerSocket free = new ServerSocket(0)) {
            s_closed = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
        // The array has one more slot than pages. With 7 pages it holds 8 URLs, with the closed
        // URL at index 0.
        String[] urls = new String[s_pages.size() + 1];
        int i = 0;
        urls[i++] = s_closed;
        for (String path : s_pages.keySet()) {
            urls[i++] = s_base + path;
        }
        Thread t = new Thread(() -> BuildBotIcon.main(urls));
        // As a daemon, the polling program never keeps the test JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        // polled(8) waits until 8 icons exist and every tooltip carries ") at ", which means each
        // URL has a polled result.
        assertTrue("first poll", waitFor(10000, () -> polled(urls.length)));
    }

    @Test
    public void job1Usage() throws Exception {
        // Runs in its own thread because the usage dialog blocks until it is closed.
        new Thread(() -> BuildBotIcon.main(new String[0])).start();
        // dialog() joins the title and message, so a "Usage" title and a message starting "Usage:
        // buildboticon" give the doubled prefix.
        assertTrue(dialog().startsWith("Usage: Usage: buildboticon <url1> <url2> <...>\n"));
    }

    @Test
    public void job2WatchOneIconPerUrlWorstStateWins() throws Exception {
        assertEquals(s_pages.size() + 1, SystemTray.getSystemTray().getTrayIcons().length);
        assertState(s_base + "/ok", "ok", "buildbot-good.gif");
        assertState(s_base + "/warn", "warnings", "buildbot-warn.gif");
        assertState(s_base + "/fail", "failed", "buildbot-bad.gif");
        assertState(s_base + "/exception", "exception", "buildbot-exception.gif");
        // The page holds both a failed and a successful line, and the failed state is expected to
        // win.
        assertState(s_base + "/worst", "failed", "buildbot-bad.gif");
        assertFalse("no balloon on the first poll", balloonShown());
    }

    @Test
    public void job3NextPollShowsChangeWithBalloon() throws Exception {
        assertState(s_base + "/change", "ok", "buildbot-good.gif");
        // The map is synchronized because the server's handler thread reads it while this thread
        // writes it.
        s_pages.put("/change", "build failed");
        // Waits up to 75 s for a later poll. The result is not checked here, so the next assert
        // reports a timeout.
        waitFor(75000, () -> icon(s_base + "/change").getToolTip().contains("(failed)"));
        assertState(s_base + "/change", "failed", "buildbot-bad.gif");
        assertTrue("balloon on a change", waitFor(5000, BuildBotIconTest::balloonShown));
    }

    @Test
    public void job4Problem() throws Exception {
        // The body "idle" matches no build state, and the closed port cannot be read. Both are
        // expected to show as a problem with the plain image.
        assertState(s_base + "/none", "problem", "buildbot.gif");
        assertState(s_closed, "problem", "buildbot.gif");
    }

    @Test
    public void job5AboutListsEveryTooltip() throws Exception {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        new Thread(() -> fire(icons[0], "About")).start();
        String about = dialog();
        assertTrue(about.contains(": BuildBotIcon - Copyright Example Company 2008\n"));
        for (TrayIcon icon : icons) {
            assertTrue(about.contains("\n" + icon.getToolTip()));
        }
    }

    @Test
    public void job6ExitEndsTheProgram() throws Exception {
        // Starts a child JVM with the same java and classpath, running this class's main on one
        // URL. inheritIO shows the child's output.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), getClass().getName(), s_base + "/ok").inheritIO().start();
        try {
            assertTrue("exited", child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // Kills the child if it is still running after a timeout or a failed assert.
            child.destroyForcibly();
        }
    }

    /** The Exit test's child: the program, with its "Exit" item fired once its icon shows. */
    public static void main(String[] args) throws Exception {
        new Thread(() -> BuildBotIcon.main(args)).start();
        waitFor(10000, () -> polled(1));
        fire(SystemTray.getSystemTray().getTrayIcons()[0], "Exit");
    }

    @Test
    public void job7StartErrorOnBadUrl() throws Exception {
        new Thread(() -> BuildBotIcon.main(new String[] { "not a url" })).start();
        assertTrue(dialog().startsWith("Error: class java.net.MalformedURLException\n"));
    }

    private static boolean waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each 100 ms sleep until the deadline passes.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        // A final check, so a condition that became true right at the deadline still counts.
        return done.getAsBoolean();
    }

    private static boolean polled(int count) {
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        // Each icon must pass as well. When the tray is empty and the count is 0, this gives true.
        boolean polled = icons.length >= count;
        for (TrayIcon icon : icons) {
            polled &= icon.getToolTip().contains(") at ");
        }
        return polled;
    }

    private static void fire(TrayIcon icon, String label) {
        PopupMenu popup = icon.getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            MenuItem item = popup.getItem(i);
            // Calls every listener of every item with that label, synchronously on the caller's
            // thread.
            if (item.getLabel().equals(label)) {
                for (ActionListener l : item.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                }
            }
        }
    }

    /** Waits for a shown option dialog, closes it and gives its title and message. */
    private static String dialog() throws InterruptedException {
        assertTrue("dialog", waitFor(10000, () -> showingDialog() != null));
        JDialog d = showingDialog();
        // Expects the first content-pane child to be the JOptionPane, as it is in dialogs made by
        // JOptionPane.
        Object message = ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
        // Disposing closes the dialog without choosing an option, which lets the blocked caller go
        // on.
        d.dispose();
        return d.getTitle() + ": " + message;
    }

    private static JDialog showingDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static boolean balloonShown() {
        for (Window w : Window.getWindows()) {
            // The tray's balloon window is recognized only by its class name ending in "Balloon".
            if (w.getClass().getName().endsWith("Balloon") && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static TrayIcon icon(String url) {
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
            // The match includes " (" so that one URL does not match another URL that starts with
            // it.
            if (icon.getToolTip().startsWith("Listening to " + url + " (")) {
                return icon;
            }
        }
        throw new AssertionError("no icon for " + url);
    }

    private static void assertState(String url, String state, String image) {
        TrayIcon icon = icon(url);
        // Pattern.quote makes the dots and colons in the URL literal. The time must have the form
        // HH:MM:SS.
        assertTrue(icon.getToolTip(), Pattern.matches("Listening to " + Pattern.quote(url) + " \\(" + state + "\\) at \\d\\d:\\d\\d:\\d\\d", icon.getToolTip()));
        // assertSame relies on Toolkit.getImage caching images by URL, so the same resource gives
        // the same Image instance.
        assertSame(image, Toolkit.getDefaultToolkit().getImage(BuildBotIcon.class.getResource(image)), icon.getImage());
    }
}
