/*
 * Build step: turns the app's R.java into an aapt2 --stable-ids file, so that aapt2 gives every
 * resource the id that R.java states. Usage: java StableIds.java R.java PACKAGE OUT
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StableIds {
    public static void main(String[] args) throws Exception {
        Pattern type = Pattern.compile("static final class (\\w+)");
        Pattern entry = Pattern.compile("static final int (\\w+) = (\\d+);");
        List<String> out = new ArrayList<>();
        String current = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            Matcher t = type.matcher(line);
            Matcher e = entry.matcher(line);
            if (t.find()) {
                current = t.group(1);
            } else if (e.find() && current != null) {
                String name = current.equals("style") ? e.group(1).replace('_', '.') : e.group(1);
                out.add(args[1] + ":" + current + "/" + name + " = 0x"
                        + Long.toHexString(Long.parseLong(e.group(2))));
            }
        }
        Files.write(Path.of(args[2]), out);
    }
}
