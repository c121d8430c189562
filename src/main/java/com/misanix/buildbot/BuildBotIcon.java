/*
 * Puts one system-tray icon in place for each URL on the command line and polls each page every
 * minute, turning the words found on it into a build status. main loads the shared images before
 * mainloop builds the icons, because the constructor already uses the error image. mainloop then
 * calls update on every icon in turn and sleeps. update asks getBuildStatus, which reads the page
 * and keeps the most severe keyword seen, then sets the icon's image and tooltip, showing a
 * balloon only when the image changed. The static icon list is shared with the About handler.
 */
package com.misanix.buildbot;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildBotIcon implements ActionListener {
    /**
     * mainloop treats a gap of more than three times this value (180000 ms) between polls as the
     * machine having slept.
     */
    private static final int SLEEP_TIME = 60000; // 1 min
    
    /**
     * Shared by every icon and null until loadResources runs, so it must run before any
     * constructor.
     */
    private static Image s_errorImage, s_successImage, s_failImage, s_warnImage, s_exceptionImage;
    
    private static void loadResources() throws IOException {
        s_errorImage     = loadImage("buildbot.gif");
        s_successImage   = loadImage("buildbot-good.gif");
        s_failImage      = loadImage("buildbot-bad.gif");
        s_warnImage      = loadImage("buildbot-warn.gif");
        s_exceptionImage = loadImage("buildbot-exception.gif");
    }
    
    TrayIcon trayIcon = null;
    private PopupMenu popup;
    private MenuItem exitItem;
    private MenuItem aboutItem;
    /**
     * The image chosen by the last update, compared by reference so that a balloon appears only
     * when the status image changes.
     */
    private Image m_current = null;
    private URL url;
    private String toolTip;
    
    /**
     * Declaration order is severity order: getBuildStatus keeps the keyword with the highest
     * ordinal, so FAIL outranks WARN and SUCCESS. CONNECT_ERROR has no matching keyword in the
     * pattern.
     */
    enum Status {
        SUCCESS, WARN, FAIL, EXCEPTION, CONNECT_ERROR
    };

    /**
     * The icon starts with the error image until the first update, and it joins the tray before
     * mainloop adds it to s_icons.
     */
    public BuildBotIcon(URL url) throws Exception {
        this.url = url;
        
        popup = new PopupMenu();
        exitItem = new MenuItem("Exit");
        aboutItem = new MenuItem("About");
        popup.add(aboutItem);
        popup.add(exitItem);
        
        exitItem.addActionListener(this);
        aboutItem.addActionListener(this);
        
        toolTip = "Listening to " + url;
        
        trayIcon = new TrayIcon(s_errorImage, toolTip);
        trayIcon.setPopupMenu(popup);
        
        SystemTray tray = SystemTray.getSystemTray();
        tray.add(trayIcon);
    }
    
    /**
     * When didSleep is true the balloon is suppressed but the new image is still recorded, so the
     * first poll after start or after waking sets the icon without a popup.
     */
    private void update(final boolean didSleep) {
        String caption;
        String text;
        String toolTipSuffix;
        Image img;
        TrayIcon.MessageType type;
        
        // The error image stays shown while the page is fetched. The image for the result is set
        // at the end.
        trayIcon.setImage(s_errorImage);
        try {
            switch (getBuildStatus()) {
            case SUCCESS:
                img           = s_successImage;
                caption       = "Build ok.";
                toolTipSuffix = "ok";
                text          = "A build at " + url + " has completed sucessfully.";
                type          = TrayIcon.MessageType.INFO;
                break;
            case WARN:
                img           = s_warnImage;
                caption       = "Build has warnings!";
                text          = "A build at " + url + " has completed with warnings.";
                toolTipSuffix = "warnings";
                type          = TrayIcon.MessageType.WARNING;
                break;
            case FAIL:
                img           = s_failImage;
                caption       = "Build failed!";
                text          = "A build at " + url + " has failed.";
                toolTipSuffix = "failed";
                type          = TrayIcon.MessageType.WARNING;
                break;
            case EXCEPTION:
                img           = s_exceptionImage;
                caption       = "Build failed with exception!";
                text          = "A build at " + url + " has failed with an exception.";
                toolTipSuffix = "exception";
                type          = TrayIcon.MessageType.WARNING;
                break;
            case CONNECT_ERROR:
                // Thrown so that it reaches the catch below and gets the same display as a real
                // read failure.
                throw new IOException("Unknown connect error");
            default:
                throw new Error("Unknown error");
            }
        } catch (Exception e) {
            img           = s_errorImage;
            caption       = "Error: " + e.getClass();
            text          = e.getMessage() + " at " + url;
            toolTipSuffix = "problem";
            type          = TrayIcon.MessageType.ERROR;
        }
        
        // Two SUCCESS polls in a row yield the same image object, so only the first of them shows
        // a balloon.
        if (m_current != img) {
            if (!didSleep) {
                trayIcon.displayMessage(caption, text, type);  
            }
            m_current = img;
        }
        
        // Rebuilt from the fixed prefix on each poll, as in "Listening to <url> (ok) at 14:05:00".
        trayIcon.setToolTip(toolTip  + " (" + toolTipSuffix + ")" + " at " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        trayIcon.setImage(img);
    }
    
    /**
     * A single matcher shared by all icons and reset for each line. The icons are polled one after
     * another from the one loop in mainloop.
     */
    private static Matcher s_matcher = Pattern.compile("(success|warn|fail|exception)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher("");

    /**
     * Reads the whole page line by line and compares each keyword match, in any case and even
     * inside longer words, with every Status name. A match replaces the current status only if its
     * ordinal is higher. A page containing "success", then "fail", then "warnings" yields FAIL.
     */
    private Status getBuildStatus() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        
        Status status = null;
        String l;
        while ((l = in.readLine()) != null) {
            s_matcher.reset(l);
            while (s_matcher.find()) {
                String s = s_matcher.group(1);
                for (Status st : Status.values()) {
                    if ((status == null || st.ordinal() > status.ordinal()) && s.equalsIgnoreCase(st.name())) {
                        status = st;
                    }
                }
            }
        }
        in.close();
        
        // The page held none of the keywords, and update reports this as an error.
        if (status == null) {
            throw new Exception("Unable to read status from page contents");
        }
        
        return status;
    }

    private static Image loadImage(String file) throws IOException {
        // getResource resolves the file name relative to this class's package.
        Image img = Toolkit.getDefaultToolkit().getImage(BuildBotIcon.class.getResource(file));
        if (img == null) {
            throw new IOException("Unable to find image: " + file);
        }
        return img;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two menu items register this listener, so the source is always a MenuItem.
        MenuItem mi = (MenuItem) e.getSource();
        if (mi.getLabel() == "Exit") {
            System.exit(0);
        }
        else if (mi.getLabel() == "About") {
            StringBuilder sb = new StringBuilder();
            sb.append("BuildBotIcon - Copyright Example Company 2008\n");
            // Lists each icon's current tooltip, which carries its last status and poll time.
            for (BuildBotIcon i : s_icons) {
                sb.append('\n');
                sb.append(i.trayIcon.getToolTip());
            }
            javax.swing.JOptionPane.showMessageDialog(null, sb.toString());
        }
    }
    
    public static void main(String[] args) {
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            // Without arguments only the usage is shown, and no icon or loop starts.
            if (args.length == 0) {
                javax.swing.JOptionPane.showMessageDialog(null, 
                        "Usage: buildboticon <url1> <url2> <...>\n\n" +
                        "Example 'BuildBotIcon.jar http://buildserver.example:8010/one_box_per_builder?builder=example-dist'", "Usage", 
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                loadResources();
                mainloop(args);
            }
        } catch (Exception e) {
            javax.swing.JOptionPane.showMessageDialog(null, 
                    e.getClass() + "\n" + e.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Filled by mainloop and read by actionPerformed.
     */
    private static List<BuildBotIcon> s_icons;
    
    private static void mainloop(String[] urls) throws Exception {
        s_icons = new LinkedList<BuildBotIcon>();
        for (String url : urls) {
            s_icons.add(new BuildBotIcon(new URL(url)));
        }
        Date time = null;
        // Runs until the sleep is interrupted or Exit calls System.exit.
        for (;;) {
            Date newTime = new Date();
            // a gap much longer than one poll interval means the machine was asleep; don't pop up messages then
            boolean didSleep = time == null || newTime.getTime() - time.getTime() > SLEEP_TIME * 3;
            time = newTime;
            for (BuildBotIcon bi : s_icons) {
                // update catches its own exceptions, so one failing URL does not stop the other
                // icons from being polled.
                bi.update(didSleep);
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

}
