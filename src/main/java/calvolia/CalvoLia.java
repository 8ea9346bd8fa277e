package calvolia;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips wiki markup from article text. Each step rebuilds the whole string, and removed spans
 * become spaces that cleanText collapses at the end.
 */
public class CalvoLia{
    
    /**
     * Removes continuous subseries that starts with patternStart and ends with patternEnd. Starts
     * the search from the beginning of the source text.
     */
    private String removeInterval(String source, String patternStart, String patternEnd){
        Pattern p = Pattern.compile(patternStart);
        Matcher m = p.matcher(source);
        
        while (m.find()){//Remove subsequences
            StringBuilder sb = new StringBuilder();
            sb.append(source.substring(0, m.start()));
            
            Pattern p2 = Pattern.compile(patternEnd);
            Matcher m2 = p2.matcher(source);
            // The end is searched from the end of the start match, so when both patterns match the
            // same text, as with "__+", the opening run is not taken as its own end. With no end
            // left, the loop stops and later start matches stay.
            if (m2.find(m.end())){// End of the interval found
                // The removed span becomes a space so neighbouring words do not join. The second
                // space lands at the very end of the text and is trimmed in cleanText.
                sb.append(" ").append(source.substring(m2.end(), source.length())).append(" ");
                source = sb.toString();
                // Positions have shifted, so the scan restarts from the beginning of the new text.
                p = Pattern.compile(patternStart);
                m = p.matcher(source);
            }else{
                break;
            }
        }
        return source;
    }
    
    /**
     * Replaces the links [[]] by their text (counting the number of opening and closing brackets).
     * Links to special Wikipedia sections (File:, Category:, ...) are removed entirely.
     */
    private String treatBracket(String texto){
        Pattern p = Pattern.compile("\\[\\[");
        Matcher m = p.matcher(texto);
        int contBracket;
        int i;
        boolean pipe;
        
        while (m.find()){//Remove subsequences
            // Starts at 2 for the two opening brackets. The loop stops with i on the last closing
            // bracket, so the body up to i still ends with one ']'.
            contBracket = 2;
            for(i=m.end(); i<texto.length();i++){
                if(texto.charAt(i)=='['){
                    contBracket++;
                }else if(texto.charAt(i)==']'){
                    contBracket--;
                }
                
                if (contBracket==0){
                    break;
                }
            }
            // Returns at the first unbalanced link. Links already replaced stay replaced, and
            // later ones are left as they are.
            if (contBracket!=0){//Unbalanced brackets
                return texto;
            }else{
                StringBuilder tmp = new StringBuilder(texto.substring(0, m.start()));
                
                // Any of these names anywhere in the body, including inside a nested link, drops
                // the whole link.
                if (!texto.substring(m.end(),i).contains("Wikipedia:") &&
                        !texto.substring(m.end(),i).contains("File:") &&
                        !texto.substring(m.end(),i).contains("Template:") &&
                        !texto.substring(m.end(),i).contains("Help:") &&
                        !texto.substring(m.end(),i).contains("Category:") &&
                        !texto.substring(m.end(),i).contains("Portal:") &&
                        !texto.substring(m.end(),i).contains("Book:") &&
                        !texto.substring(m.end(),i).contains("Image:")){
                    //Check whether exits the character '|' that separate 'Link|text'
                    pipe = texto.substring(m.end(),i).contains("|");
                    if(pipe){//Only copy the text and ignore the link
                        Pattern p2 = Pattern.compile("\\|");
                        Matcher m2 = p2.matcher(texto);
                        // The first '|' after the opening brackets is used. Example: in "[[a|b]]"
                        // the body is "a|b]", i is 6, and only "b" (index 4) is kept.
                        m2.find(m.end());
                        tmp.append(texto.substring(m2.end(), i - 1));
                    }else{//no pipe
                        tmp.append(texto.substring(m.end(), i - 1));
                    }
                }
                
                // Skips the last closing bracket at i.
                tmp.append(texto.substring(i+1));
                texto = tmp.toString();
                p = Pattern.compile("\\[\\[");
                m = p.matcher(texto);
            }
        }
        return texto;        
    }
    
    /**
     * Removes the metadata {{}} (counting the number of opening and closing brackets).
     */
    private String treatMetadata(String texto){
        Pattern p = Pattern.compile("\\{\\{");
        Matcher m = p.matcher(texto);
        StringBuilder sb;
        int contMeta;
        int i;
        int posIni = 0;
        
        while (m.find(posIni)){//Remove subsequences
            sb = new StringBuilder();
            sb.append(texto.substring(0, m.start()));
            // If this match is not removed (inside <math> or unbalanced), the next search starts
            // after it. Otherwise it is reset to the match start, because the following text has
            // moved there.
            posIni = m.end();
            
            contMeta = 2;
            i=m.end();
            // Position i-1 is the second '{'. Each insideMath call rescans the text from the
            // start.
            if (!insideMath(texto,i-1)){
                for(; i<texto.length();i++){
                    if(texto.charAt(i)=='{' && !insideMath(texto,i-1)){
                        contMeta++;
                    }else if(texto.charAt(i)=='}' && !insideMath(texto,i-1)){
                        contMeta--;
                    }
                    
                    if (contMeta==0){
                        break;
                    }
                }
                if (contMeta==0){//Found the term
                    posIni = m.start();
                    sb.append(" ").append(texto.substring(i+1, texto.length())).append(" ");
                    texto = sb.toString();
                }
            }
            p = Pattern.compile("\\{\\{");
            m = p.matcher(texto);
        }
        return texto;        
    }
    
    /**
     * Removes block list starting with {| and ending with |} (counting the number of opening and closing brackets).
     */
    private String treatList(String texto){
        Pattern p = Pattern.compile("\\{\\|");
        Matcher m = p.matcher(texto);
        StringBuilder sb;
        int contMeta;
        int i;
        int posIni = 0;
        
        while (m.find(posIni)){ //Remove subsequences
            sb = new StringBuilder();
            sb.append(texto.substring(0, m.start()));
            posIni = m.end();
            
            // Starts at 1 because "{|" and "|}" are counted as pairs. The loop ends with i on the
            // '|' of the matching "|}", hence i+2 below.
            contMeta = 1;
            i=m.end();
            if (!insideMath(texto,i-1)){
                for(; i<texto.length();i++){
                    // Keeps charAt(i+1) inside the text.
                    if(i+1<texto.length()){
                        if(texto.charAt(i)=='{' && texto.charAt(i+1)=='|' && !insideMath(texto,i-1)){
                            contMeta++;
                        }else if(texto.charAt(i)=='|' && texto.charAt(i+1)=='}' && !insideMath(texto,i-1)){
                            contMeta--;
                        }

                        if (contMeta==0){
                            break;
                        }
                    }
                }
                if (contMeta==0){//Found the term                    
                    posIni = m.start();
                    sb.append(" ").append(texto.substring(i+2, texto.length())).append(" ");
                    texto = sb.toString();
                }
            }
            
            p = Pattern.compile("\\{\\|");
            m = p.matcher(texto);
        }
        return texto;        
    }
    
    /**
     * Return true if the position in pos is between <math></math> delimiters.
     */
    private boolean insideMath(String htm_src, int pos){
        Pattern p = Pattern.compile("<math>");
        Matcher m = p.matcher(htm_src);
        int startPos = 0;
         //Look for the last <math> opened before pos
        while (m.find() && m.start() < pos){
            startPos = m.end();
        }

        //Found, check whether the closing </math> comes after pos
        if (startPos > 0){
            p = Pattern.compile("</math>");
            m = p.matcher(htm_src);

            // True only if the first </math> after that tag comes after pos and no other <math>
            // opens before that </math>.
            if (m.find(startPos) && m.start() > pos){
                Pattern p2 = Pattern.compile("<math>");
                Matcher m2 = p2.matcher(htm_src);
                if (!m2.find(startPos)){ // no further <math> tags
                    return true;
                }else{
                    if (m2.start() > m.start()){ // the next <math> is after the closing tag
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Loads the list of html tags from tags.txt.
     */
    private void loadTags(ArrayList<String> listTags){
        String tag;
        try {
            // Read from the working directory, one tag per line. If the file is missing, the error
            // is logged and the list stays empty, so cleanText removes no html tags.
            FileReader inputFile = new FileReader("tags.txt");
            Scanner parser = new Scanner(inputFile);
            while(parser.hasNextLine()){
                tag = parser.nextLine();
                listTags.add(tag);
            }
            parser.close(); // also closes the FileReader
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CalvoLia.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
    * Clean the text. Remove the Wikipedia meta language and other information not relevant for computing text.
    * @param text Text to be cleaned
    * @return cleaned text
    */
    public String cleanText(String text) {
        //Load the list of html tags
        ArrayList<String> listTags = new ArrayList<>();
        // The tag file is read again on every call.
        loadTags(listTags);
        
        StringBuilder sb = new StringBuilder();

        //Create regular expression
        sb.append("(");
        Iterator<String> it = listTags.iterator();
        while(it.hasNext()){
            sb.append(it.next()).append("|");
        }
        String cad = sb.toString(); 
        // Drops the trailing '|'. Example: lines "ref" and "div" give "(ref|div)", and each line
        // is used as a regex alternative.
        cad = cad.substring(0, cad.length()-1);
        String tags = cad + ")";

        String src = text;
        //Reference tags of mathematical formulas related to matrices
        src = src.replaceAll("\\\\begin\\{[bBpPvV]matrix\\}", " "); 
        src = src.replaceAll("\\\\end\\{[bBpPvV]matrix\\}", " "); 
                
        //Replace section titles (start and end with ===)
        src = src.replaceAll("(?m)^\\s*=[ =]+.+=[ =]+\\s*$(?m)", " "); //Replace section titles by space
        
        //Replace content inside metadata horizontal line (start and end with __) 
        src = removeInterval(src, "__+", "__+");
        
        //Replace xml comment by space
        src = removeInterval(src, "<!--", "-->");        
        
        //Replace external link
        src = removeInterval(src, "\\*?\\s*\\[http", "\\]");

        //Replace references tag
        src = src.replaceAll("<\\s*ref(erences?)?[\\s=\"A-Za-z0-9\\.\\-_,;]*/>", " ");
        // Self-closing refs are removed first. Otherwise "<ref name=x/>" would open an interval
        // running to the next "</ref>" and take the text in between.
        src = removeInterval(src, "<\\s*ref(erences?)?", "</\\s*ref(erences?)?\\s*>");
        
        //Remove italic characters
        src = src.replaceAll("''+", " ");
        
        //Remove characters (e.g.)
        src = src.replaceAll("\\(\\s*e\\.g\\.\\s*\\)", " ");
        
        //Replace links [[]]
        src = treatBracket(src);
        
        //Replace content between {{}}
        src = treatMetadata(src);
        
        //Replace content between {| |} (block lists)
        src = treatList(src);
        
        //Replace html tags. With no tags loaded the group is not a valid regex, so this is skipped.
        if (!listTags.isEmpty()){
            src = removeInterval(src, "<\\s*" + tags, "/?>");
            src = removeInterval(src, "</\\s*" + tags, ">");         
        }
        
        //Remove multiple consecutive spaces
        src = src.replaceAll("\\s+", " ");
        // Drops empty parentheses left by earlier removals. For example, "word ( ) next" becomes
        // "word next".
        src = src.replaceAll("\\s*\\(\\s*\\)\\s*", " ");
        // After the collapse above, at most one space remains at each end.
        while (src.startsWith(" ")){
            src = src.substring(1);
        }
        while (src.endsWith(" ")){
            src = src.substring(0, src.length() - 1);
        }
        // Removals leave a space before punctuation, so "word ," becomes "word,".
        src = src.replaceAll("\\s+,", ",");
        src = src.replaceAll("\\s+\\.", "\\.");
        src = src.replaceAll("\\s+;", ";");
        src = src.replaceAll("\\s+\\)", "\\)");
        src = src.replaceAll("\\(\\s+", "\\(");
                
        return src;
    }
    
     
}
