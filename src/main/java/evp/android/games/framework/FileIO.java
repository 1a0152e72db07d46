package evp.android.games.framework;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the game's files by name.
 */
public interface FileIO
{
	InputStream readFile(String fileName) throws IOException;
}
