package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Start-up loading of the game-wide tables in /bin/data.bin, which every map shares: the text
 * styles of dialog signs, each a colour index and a font kind.
 */
public class Loader {
    public Loader() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/data.bin"));
        try {
            int count = in.readShort();
            GameData.textStyles = new short[count][2];
            for (int i = 0; i < count; i++) {
                GameData.textStyles[i][0] = in.readShort();
                GameData.textStyles[i][1] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
