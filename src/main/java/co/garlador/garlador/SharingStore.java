package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The current user's shares, kept as a JSON list in the app's files. Synchronized because the
 * sharing thread updates and saves them too.
 */
class SharingStore {
    private static final Type LIST_TYPE = new TypeToken<List<Share>>() {}.getType();

    private final File file;
    private final Gson gson;
    private final List<Share> shares = new ArrayList<>();

    SharingStore(Context context, Gson gson) {
        this.file = new File(context.getFilesDir(), "garlador-shares.json");
        this.gson = gson;
    }

    /**
     * Replaces the shares in memory with the saved ones. A missing or unreadable file leaves none.
     */
    synchronized void load() {
        shares.clear();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            List<Share> saved = gson.fromJson(reader, LIST_TYPE);
            if (saved != null) {
                shares.addAll(saved);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
        }
    }

    synchronized void save() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(shares, LIST_TYPE, writer);
        } catch (IOException | RuntimeException e) {
            Logger.warn(e);
        }
    }

    synchronized void add(Share share) {
        shares.add(share);
        save();
    }

    synchronized void remove(Collection<Share> removed) {
        shares.removeAll(removed);
        save();
    }

    /**
     * @return a copy, in the order the shares were made.
     */
    synchronized List<Share> getShares() {
        return new ArrayList<>(shares);
    }

    /**
     * @return the share with that id, or null.
     */
    synchronized Share findByShareId(String shareId) {
        for (Share share : shares) {
            if (share.getShareId().equals(shareId)) {
                return share;
            }
        }
        return null;
    }
}
