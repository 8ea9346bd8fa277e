/*
 * Checks CalvoLia.cleanText end to end: each test passes wiki markup through a fresh instance and
 * compares the exact output string. Together they cover links, nested templates and tables,
 * references, comments, headings, HTML tags and spacing. htmlTags briefly moves tags.txt into the
 * target directory and then puts it back.
 */
package calvolia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * Tests cleanText as a caller uses it. Maven runs them from the project root, where tags.txt is.
 */
public class CalvoLiaTest{
    
    /**
     * Builds a new CalvoLia for every call, so each case starts from its own instance.
     */
    private String clean(String text){
        return new CalvoLia().cleanText(text);
    }
    
    @Test
    public void cleansArticle(){
        String article = "== Rivers ==\n"
                + "The '''Ebro''' is a [[river|long river]] in [[Spain]]{{citation needed}}."
                + "<ref name=\"ine\">INE, 2020.</ref>\n"
                + "{| class=\"wikitable\"\n| Length || 930 km\n|}\n"
                + "[[Category:Rivers of Spain]]\n";
        assertEquals("The Ebro is a long river in Spain.", clean(article));
    }
    
    @Test
    public void links(){
        assertEquals("a b and d", clean("a [[b]] and [[c|d]]"));
        assertEquals("x y z", clean("x [[File:e.jpg|thumb|f [[g]]]] y [[Category:h]] z"));
        // A closed link is still reduced when an unclosed [[ follows it; the unclosed part is left
        // as written.
        assertEquals("b [[a", clean("[[b]] [[a"));
    }
    
    @Test
    public void templates(){
        assertEquals("a d", clean("a {{b|{{c}}}} d"));
        // Template braces inside math are kept verbatim.
        assertEquals("x {{y}} z", clean("x <math>{{y}}</math> z"));
        assertEquals("e {{f", clean("e {{f"));
    }
    
    @Test
    public void nestedTables(){
        assertEquals("a e", clean("a {| b {| c |} d |} e"));
    }
    
    @Test
    public void references(){
        assertEquals("a b d. f", clean("a<ref name=\"x\"/> b <ref>c</ref> d<ref name=y>e</ref>. f<references/>"));
    }
    
    @Test
    public void commentsExternalLinksAndMagicWords(){
        assertEquals("a c e", clean("__NOTOC__ a <!-- b --> c [http://x.org d] e"));
    }
    
    @Test
    public void sectionTitles(){
        assertEquals("a b", clean("== T ==\na\n=== U ===\nb"));
    }
    
    @Test
    public void htmlTags() throws Exception{
        assertEquals("a b c d x^2 e", clean("a <div class=\"x\">b</div> <br/> c <span>d</span> <math>x^2</math> <nowiki/>e"));
        // Without tags.txt the other rules still run and the tags are kept.
        Path tags = Path.of("tags.txt");
        Path aside = Path.of("target", "tags.txt.aside");
        // The move comes before the try, so finally only restores a file that was actually moved.
        Files.move(tags, aside);
        try {
            assertEquals("a <div>b</div> c", clean("a <div>b</div> [[c]]"));
        } finally {
            Files.move(aside, tags);
        }
    }
    
    @Test
    public void spacesAndPunctuation(){
        // Empty parentheses and "(e.g.)" are dropped, spaces before punctuation removed and runs
        // of spaces collapsed.
        assertEquals("a, b c (d). e; f", clean("  a   ,  b ( ) c ( d ) . e ;  (e.g.) f "));
    }
}
