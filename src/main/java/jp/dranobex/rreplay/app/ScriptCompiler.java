package jp.dranobex.rreplay.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Loads a talk script and compiles it into what ScriptPlayer reads: a flat stream of
 * (op, arg1, arg2) int triples, and the tables of dialog lines, strings, labels and option sets
 * that the arguments index.
 *
 * A script is the UTF-8 text file SCRIPT/&lt;name&gt;.txt, opened through obbChecker (so it may
 * also lie under OBB/ in the assets, on external storage or in a mounted OBB). Each line is one
 * command; blank lines and lines starting with "#" are skipped, and words are separated by
 * spaces. The command gives the opcode, by name or as its number:
 *
 * <pre>
 * TEXT voice speaker|text   129  dialog line; voice n plays VOICE/&lt;name&gt;_n.mp3 (-1: none),
 *                                 speaker may be empty or "*Name", "##" in the text breaks the line
 * SPEAKER name              -    no code; puts the name into the string table, so the character's
 *                                 mouth moves while that speaker's lines are typed
 * CHOICE n=v n=v            32   two-way choice, answered on the message window's upper or lower
 *                                 half; the values end in A or B (the answer)
 * TOUCH n=v n=v ...         37   touch-part choice; names a to e = eye, lips, head, belly, other
 * BG name / EVENT name      144 / 145  background / event image BG/name.jpg
 * CHAR model fade           161  character model (label table) fades in; fade 1 starts from 0
 * SE name [loop]            177  sound effect SE/name.mp3, loop 1 repeats it
 * BGM name                  193  BGM/name.mp3
 * </pre>
 *
 * Every other command takes up to two int arguments (missing ones are 0): CLEAR 1, END 2, NOP 3,
 * WAIT ms 16, WINDOW n 113, CURSOR n 114, BLANK 130, WAITBGM tenths-of-a-second 131,
 * SUBMOTION n 163, MOTION n 164, LIP n 165, FADE direction 175, SESTOP 178, BGMSTOP 194,
 * WINDOWOFF 209, LOCK 1 210, BLOCK 1 211, SKIPOFF 1 212, ENDING 1 213; e.g. "162" for opcode 162.
 */
public final class ScriptCompiler implements LayoutRects {
    private static final Map<String, Integer> OPS = new HashMap<>();

    static {
        String[] names = { "CLEAR", "END", "NOP", "WAIT", "CHOICE", "TOUCH", "WINDOW", "CURSOR", "TEXT",
            "BLANK", "WAITBGM", "BG", "EVENT", "CHAR", "SUBMOTION", "MOTION", "LIP", "FADE", "SE", "SESTOP",
            "BGM", "BGMSTOP", "WINDOWOFF", "LOCK", "BLOCK", "SKIPOFF", "ENDING" };
        int[] codes = { 1, 2, 3, 16, 32, 37, 113, 114, 129, 130, 131, 144, 145, 161, 163, 164, 165, 175, 177,
            178, 193, 194, 209, 210, 211, 212, 213 };
        for (int i = 0; i < names.length; i++) {
            OPS.put(names[i], codes[i]);
        }
    }

    private MainActivity activity;
    private List<Integer> code = new ArrayList<>();
    private List<NameValuePair> texts = new ArrayList<>();
    private List<String> strings = new ArrayList<>();
    private List<String> labels = new ArrayList<>();
    private List<List<NameValuePair>> options = new ArrayList<>();

    public ScriptCompiler(MainActivity activity) {
        this.activity = activity;
    }

    /** Index of the entry in the table, added first if absent. */
    private static int intern(List<String> table, String value) {
        int index = table.indexOf(value);
        if (index < 0) {
            table.add(value);
            index = table.size() - 1;
        }
        return index;
    }

    private void compileLine(String line) {
        String[] words = line.split("\\s+", 3);
        String command = words[0];
        if (command.equals("SPEAKER")) {
            intern(this.strings, line.substring(command.length()).trim());
            return;
        }
        int op = OPS.containsKey(command) ? OPS.get(command) : Integer.parseInt(command);
        int arg1 = 0;
        int arg2 = 0;
        switch (op) {
            case 129:
                arg2 = Integer.parseInt(words[1]);
                String[] speakerText = words[2].split("\\|", 2);
                this.texts.add(new BasicNameValuePair(speakerText[0], speakerText[1]));
                arg1 = this.texts.size() - 1;
                break;
            case 32:
            case 37:
                List<NameValuePair> set = new ArrayList<>();
                String[] pairs = line.split("\\s+");
                for (int i = 1; i < pairs.length; i++) {
                    String[] nameValue = pairs[i].split("=", 2);
                    set.add(new BasicNameValuePair(nameValue[0], nameValue[1]));
                }
                this.options.add(set);
                arg1 = this.options.size() - 1;
                break;
            case 144:
            case 145:
            case 177:
            case 193:
                arg1 = intern(this.strings, words[1]);
                if (words.length > 2) {
                    arg2 = Integer.parseInt(words[2]);
                }
                break;
            case 161:
                arg1 = intern(this.labels, words[1]);
                arg2 = Integer.parseInt(words[2]);
                break;
            default:
                if (words.length > 1) {
                    arg1 = Integer.parseInt(words[1]);
                }
                if (words.length > 2) {
                    arg2 = Integer.parseInt(words[2]);
                }
                break;
        }
        this.code.add(op);
        this.code.add(arg1);
        this.code.add(arg2);
    }

    /** Reads and compiles SCRIPT/&lt;name&gt;.txt; false when it can't be read. */
    public final boolean loadScript(String name) {
        this.code.clear();
        this.texts.clear();
        this.strings.clear();
        this.labels.clear();
        this.options.clear();
        InputStream stream = this.activity.obbChecker.openStream("SCRIPT/" + name + ".txt", StorageType.OBB);
        if (stream == null) {
            return false;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    compileLine(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /** The int at position i of the code; 0 (no opcode, so the run stops) past the end. */
    public final int getCode(int i) {
        return i < this.code.size() ? this.code.get(i) : 0;
    }

    /** Dialog line i as speaker (name) and text (value); null if there is none. */
    public final NameValuePair getText(int i) {
        return i < this.texts.size() ? this.texts.get(i) : null;
    }

    public final List<NameValuePair> getOptions(int i) {
        return this.options.get(i);
    }

    public final String getString(int i) {
        return this.strings.get(i);
    }

    /** Index of s in the string table, -1 if absent. */
    public final int findString(String s) {
        return this.strings.indexOf(s);
    }

    public final String getLabel(int i) {
        return this.labels.get(i);
    }
}
