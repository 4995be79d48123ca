// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core.tutorials;

/** Receives progress lines; the base class prints them, subclasses show them elsewhere. */
public class TutorialNotifier {
    public TutorialNotifier() {
    }

    public void notify(String s) {
        System.out.println(s);
    }
}
