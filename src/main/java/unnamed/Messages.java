package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Retrieves localized messages 
 */
public final class Messages {

	
	/**
	 * Translation properties 
	 */	
	private static Hashtable translations;
		
		
	/**
	 * Initializes L10N support
	 */
    private static boolean initLocale() {
		// Returns false when no bundle could be read at all, so format() tries again on its next
		// call.
		return loadBundle(System.getProperty("microedition.locale")); 
    }
    
    
    /**
     * Tries to load a resource bundle with the specified locale
     */
    private static boolean loadBundle(String locale) { 
    	InputStream stream = null;

    	/*
    	 * Resources are loaded the same way classes are, so 
    	 * we re-use the system's class loader intances as a 
    	 * factory to create new streams
    	 */
    	Class runtime = Runtime.getRuntime().getClass();
		try {
			// first, try to find a locale-specific bundle
			if (locale != null && locale.length() > 1) {
				// Splits the default path around its extension so a locale suffix can go in
				// between. For locale "de-DE" this tries "/res/messages_de_DE.properties", then
				// "/res/messages_de.properties".
				int p = "/res/messages.properties".lastIndexOf('.');
				String base = "/res/messages.properties".substring(0, p);
				String ext = "/res/messages.properties".substring(p);
				String spec = locale.replace('-', '_'); // locale delimiters used for resource names are underscores
				
				// try the full specified locale
				stream = runtime.getResourceAsStream(base + "_" + spec + ext);
				// The length check above ensures the locale has at least two characters, so the
				// two-letter language prefix always exists.
				if (stream == null) {
					// try language code only
					stream = runtime.getResourceAsStream(base + "_" + spec.substring(0, 2) + ext);
				}
			}
			
			// second, try the default bundle, if no locale-specific bundle was declared or it was not found
			if (stream == null)
				stream = runtime.getResourceAsStream("/res/messages.properties");
				
			if (stream == null) {
				Messages.argumentAt("Error when initializing localization support, reason: {0}", new Object [] { "No messages found" });
				return false;
			}
			
			// The table must exist before loadProperties, which fills this static field directly.
			// If reading fails partway, the partial table is dropped below, so the next lookup
			// tries again.
			translations = new Hashtable();
			try {
				loadProperties(stream);
			} finally {
				stream.close();
			}
			
			return true;
			
		} catch (Exception itx) {
			itx.printStackTrace();
			translations = null;
			Messages.argumentAt(
					"Error when initializing localization support, reason: {0}", 
					new Object [] { itx.getMessage() }
			);
			
			return false;
		}
    }
    
    
    /**
     * Returns localized messages from the bundle
     * 
     * @param key Translation key
     * @return Translation
     */
    public static final String translate(String key) {
    	return format(key, null);
    }
    
    
    /**
     * Formats messages from the bundle with the given arguments
     * 
     * @param key Translation key
     * @param args Format arguments
     * 
     * @return Formatted translation
     */
    public static final String format(String key, Object [] args) {
    	int idx, len, pos, last, marks;
    	StringBuffer formatted;
    	String message;
    	char cur;

	    // Loads lazily on first use. While no bundle has loaded, every lookup returns "???".
	    if (translations == null)
	    	if(!initLocale())
	    		return "???";
	    
	    formatted = new StringBuffer();
	    
	    // An unknown key yields "???" instead of the key itself.
	    if ((message = (String)translations.get(key)) == null)
	    	return "???";
	   	   
	    last = -1;
	    marks = 0;
	    
	    pos = 0;
	    len = message.length();
	    for (idx=0; idx < len; idx++) {
	    	
	    	cur = message.charAt(idx);
	    	
	    	/*
	    	 * An open curly brace marks the beginning of 
	    	 * a formatting argument		    	
	    	 */
	    	if (cur == '{') {
	    		
	    		/*
	    		 * To keep track of the numnber of open curly 
	    		 * braces, a counter is incremented
	    		 */
	    		++marks;
		    	
	    		// Only the outermost open brace starts a placeholder, and the plain text before it
	    		// is flushed first. For "A {0} B" with args {"x"} the result is "A x B".
	    		if (marks == 1) {
	    			last = idx;
	    			formatted.append(message.substring(pos, idx));
	    			pos = idx;
	    		} 
	    	}
	    	
	    	/*
	    	 * A closing curly brace ends the formatting argument
	    	 * if it is the most outer one in an expression 
	    	 * (i.e. offset 1 of the last open brace)
	    	*/
	    	if (cur == '}') {
	    		// Inner braces become part of the key. "{a{b}c}" hands "a{b}c" to argumentAt,
	    		// which is not a number and gives "???".
	    		if (marks == 1) {	    			
	    			formatted.append(
	    				argumentAt(message.substring(last + 1, idx), args)
	    			);	
	    			last = -1;
	    			pos = idx + 1;
	    		}
	    		marks--;
	    	}     	
	    }
	    
	    // An unclosed placeholder takes the rest of the message as its key, so "Hi {0" with args
	    // {"x"} gives "Hi x".
	    if (marks > 0) // unclosed format argument found
	    	formatted.append(argumentAt(message.substring(last + 1), args));
	    else
	    	formatted.append(message.substring(pos));
	 	
	    return formatted.toString();
    }


    /**
     * Pseudo-implementation of <tt>java.util.Properties</tt>
     * 
     * @param in Byte stream to read the properties from
     * @throws IOException 
     */
    private static synchronized void loadProperties(InputStream in) throws IOException {

    	String line;
    	int p_start, p_end, l_len, k_end, v_start, p_i;
    	char chr;
    	InputStreamReader reader;
    	
    	reader = new InputStreamReader(in);
    	while((line = readLine(reader)) != null) {
 
    		/*
    		 * Ignore empty lines and comments
    		 */
    		if (line.length() > 0) {

    			l_len = line.length();
    			for (p_start=0; 
    				p_start < l_len && " \t\r\n\f".indexOf(line.charAt(p_start)) != -1; 
    				p_start++);
    			// A line of only whitespace, or one whose first non-blank character is '#' or '!',
    			// is skipped.
    			if (p_start == l_len || (chr = line.charAt(p_start)) == '#' || chr == '!') {
    				continue; // line is comment
    			}

    			/*
    			 * Unify continuated lines
    			 */
    			while(isContinued(line)) {
    				String next = readLine(reader);
    				if (next == null)
    					next = "";
    				// Drops the trailing backslash and the next line's leading whitespace: "a=b\"
    				// followed by "   c" becomes "a=bc". At end of input the appended text is
    				// empty, so the loop ends.
    				String head = line.substring(0, l_len - 1);
    				for (p_i = 0;
    					p_i < next.length() && " \t\r\n\f".indexOf(next.charAt(p_i)) != -1;
    					p_i++);
    				line = head + next.substring(p_i, next.length());
    				l_len = line.length();
    			}
    			
    			/*
    			 * Separate key/value
    			 */
    			p_end = p_start;
    			while(p_end < l_len) {
    				// A backslash skips the character after it, so an escaped '=', ':' or space
    				// stays part of the key.
    				if ((chr = line.charAt(p_end)) == '\\') {
    					p_end += 2;
    	    			continue;
    				}
    				if ("=: \t\r\n\f".indexOf(chr) != -1) {
    					break;
    				}
    				p_end++;
    			}
    			
    			/* 
    			 * Determine the property's name - Whitespace 
    			 * between the end of the key and the delimiter 
    			 * will be ignored.
    			 */
    			k_end = p_end;
    			while(k_end < l_len) {
    				if (" \t\r\n\f".indexOf(line.charAt(k_end)) == -1) {
    					break;
    				}
    				k_end++;
    			}
    			
    			/*
    			 * The initial separator token (= or :) is consumed
    			 */
    			v_start = k_end;
    			// Only one '=' or ':' is consumed, so "k = = v" has the value "= v".
    			if (v_start < l_len && "=:".indexOf(line.charAt(v_start)) != -1) {
    				v_start++;
    			}
    			
    			/*
    			 * Whitespace before the value is ignored
    			 */
    			while (v_start < l_len && " \t\r\n\f".indexOf(line.charAt(v_start)) != -1) {
    				v_start++;
    			}
    			
    			String k, v;
    				
    			/*
    			 * key-value separation
    			 */ 
    			k = line.substring(p_start, p_end);
    			// A key that runs to the end of the line gets an empty value.
    			v = p_end < l_len
    				? line.substring(v_start, l_len)
    				: "";
    				
    			k = unescape(k);
    			v = unescape(v);
    				
    			// A repeated key overwrites the earlier value.
    			translations.put(k, v);
    		}
    	}
	}

    
    /**
     * Reads a line from the input stream
     * 
     * @param in Source
     * @return Line
     * @throws IOException
     */
	private static String readLine(InputStreamReader in) throws IOException {
		
		int code;
		StringBuffer buf;
		
		buf = new StringBuffer("");
		while ((code = in.read()) != -1) {
			// "\r\n" yields an extra empty line, which loadProperties skips. A last line without a
			// terminator is still returned.
			if (code == '\r' || code == '\n') {
				return buf.toString(); 
			}
			buf.append((char) code);
		}
		
		if (buf.length() > 0) {
			return buf.toString();
		}
		
		return null;
	}
	

	/**
	 * Checks wether a line is continued to the next line
	 * 
	 * @param line Checked line
	 * @return <code>true</code> if the line ends with an odd number of
	 * 	backslashes, i.e. the next line belongs to the current one.  
	 */
	private static boolean isContinued(String line) {
		int i, cont;
		
		cont = 0;
		// Counts trailing backslashes. An even count means escaped backslashes, e.g. "a\\" is not
		// continued, while "a\\\" is.
		for (i = line.length() - 1; (i >= 0) && (line.charAt(i) == '\\'); i--)
			++cont;
		
		return (cont % 2 == 1);
	}

	
	/**
     * Resolves escape sequences
     * 
     * @param s Escaped text
     * @return Unescaped text
     */
    private static String unescape(String s) {

		int idx, len, code, digit; 
        char chr, nxt;
        StringBuffer buf;

        digit = code = 0;
        len = s.length(); 
        buf = new StringBuffer(len);
        
        for (idx = 0; idx < len; ) {

        	chr = s.charAt(idx++);
       
        	if (chr == '\\') {

                nxt = s.charAt(idx++);

                if (nxt == 'u') {
                	code = 0;
                    for (digit = 0; digit < 4; digit++) {
                    	switch (chr = s.charAt(idx++)) {
	                    	case '0': case '1': case '2': case '3': case '4':
	                    	case '5': case '6': case '7': case '8': case '9':
	                    		code = (code << 4) + chr - '0';
	                    		break;
	                		
	                    	case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
	                    		code = (code << 4) + 10 + chr - 'a';
	                    		break;
	                    	
	                    	case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
	                    		code = (code << 4) + 10 + chr - 'A';
	                    		break;
	                    	
	                    	default:
	                    		return "???";
                    	}                    	
                    }                   
                    buf.append((char) code);
                    continue;
               }
               
               // Escapes not listed here yield the character itself, e.g. "\=" gives "=".
               switch(nxt) {
               		case 't': 
               			nxt = '\t'; 
               			break;
               		
               		case 'r': 
               			nxt = '\r'; 
               			break;
               		
               		case 'n': 
               			nxt = '\n'; 
               			break;
               		
               		case 'f': 
               			nxt = '\f'; 
               			break;
               	}
               buf.append(nxt);
               continue;  
        	}
            buf.append(chr);               
        }
        return buf.toString();
    }


	/**
	 * Interprets the format argument and inserts
	 * the value if available
	 * 
	 * @param key Format placeholder, a numerical value specifying which argument to format
	 * @param values Format values
	 * 
	 * @return Formatted argument
	 */
	private static String argumentAt(String key, Object [] values) {
		int position;
		
		try {
			// The key must be a decimal index into values. A null array, an index out of range, a
			// null element or a non-numeric key all give "???".
			position = Integer.parseInt(key);
			if (values == null || 
				position < 0 || position >= values.length || 
				values[position] == null)
				return "???";
			
			// retrieve the specified argument
			return values[position].toString();
			
		} catch (NumberFormatException nfx) {
			// not a number
			return "???";
		}
	}
}
