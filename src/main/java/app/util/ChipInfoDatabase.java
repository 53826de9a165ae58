/*
 * Copies the chip information database, bundled as a raw resource, into the app's database
 * directory so it can be opened as a file. The constructor must run first, since it fills the
 * static directory path that copyDatabase builds the target from, and every instance shares that
 * path.
 */
package app.util;

import android.content.Context;

import com.talnolix.xiaojingling.easyuhf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChipInfoDatabase {
    private Context context;
    private static String dbFileName = "chipinfo.db";
    private static String dbDirectory;

    public ChipInfoDatabase(Context context) {
        this.context = context;
        // Takes the parent folder of the path the platform gives for chipinfo.db and appends a
        // slash, so the target is that folder plus the file name.
        dbDirectory = context.getDatabasePath(dbFileName).getParent() + "/";
    }

    public void copyDatabase() throws IOException {
        String databaseFilename = dbDirectory + dbFileName;
        File file = new File(dbDirectory);
        // 如果目录不存在，创建这个目录
        if (!file.exists())
        {
            file.mkdirs();
        }

        // 通过IO流的方式，将raw资源中的数据库文件写入到应用的databases目录中。
        FileOutputStream out = new FileOutputStream(databaseFilename);
        InputStream in = context.getResources().openRawResource(R.raw.chipinfo);

        // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop, and
        // FileOutputStream overwrites any existing file rather than appending to it.
        byte[] buffer = new byte[8192];
        int count = 0;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            out.flush();
        }

        in.close();
        out.close();
    }
}
