// Stand-in host: the one place where what the player would see (chat, screens, sounds) is printed.
package standin;

public final class Console {
    public static synchronized void print(String kind, String text) {
        System.out.println("[" + kind + "] " + text);
        System.out.flush();
    }
}
