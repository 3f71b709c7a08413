/*
 * Prints Hello to standard output and exits.
 */
package example;

public class Hello {
    public static void main(String[] args) {
        System.out.println("Hello");
    }
}
