// Stands in for the character-model engine's missing class Config: its debug switch.
package jp.telvifen;

public final class Config {
   public static boolean debug = false;
}
