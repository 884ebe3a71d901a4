import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Build step: writes the string table that GameStrings.loadStrings reads, a big-endian short
 * count and then each line of the text file, in order, as writeUTF writes it.
 */
public class WriteStrings {
	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
		Files.createDirectories(Path.of(args[1]).getParent());
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
			out.writeShort(lines.size());
			for (String line : lines) {
				out.writeUTF(line);
			}
		}
	}
}
