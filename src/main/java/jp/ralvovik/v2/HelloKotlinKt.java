/*
 * Prints a fixed greeting to standard output and does nothing else.
 */
package jp.ralvovik.v2;

public final class HelloKotlinKt {
   public static final void main(String[] args) {
      String message = "Hello, Kotlin!";
      System.out.println(message);
   }
}
