import calvolia.CalvoLia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads wiki text from standard input and prints it cleaned. Run from the project root, where
 * tags.txt is.
 */
public class CleanArticle{
    
    public static void main(String[] args) throws IOException{
        String text = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(new CalvoLia().cleanText(text));
    }
}
