// Stand-in for the host game: a lang key with its arguments, shown through the lang files.
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    /** The lang text with %s and %n$s filled from the arguments; the key itself when no text exists. */
    @Override public String text() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(format);
        int next = 0, end = 0;
        while (matcher.find()) {
            out.append(format, end, matcher.start());
            end = matcher.end();
            if (matcher.group(2).equals("%")) { out.append('%'); continue; }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
        }
        return out.append(format.substring(end)).toString();
    }

    @Override public String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
