package DalvoNo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class kp {

    /**
     * Returns a new empty temp file on each call, or null if creating or writing it fails.
     */
    public File getTourneyMemberTxt(){
        try {

            // Temp File erstellen
            File file = File.createTempFile("TourneyMembers", ".txt");

            // FileWriter initialisiern
            FileWriter writer = new FileWriter(file);

            // Writer schreibt nichts in die Datei, um sie zu überschreiben
            writer.write("");
            // Closing releases the file handle; the file stays on disk and is not set to delete on
            // exit.
            writer.close();

            return file;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
