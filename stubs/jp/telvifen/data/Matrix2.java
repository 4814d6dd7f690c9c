// Stands in for the character-model engine's missing class Matrix2. ModelPartData only casts to
// it; the stand-in's model files hold none.
package jp.telvifen.data;

public final class Matrix2 {
}
