package oz.zomg.fileaxy._common.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import oz.zomg.fileaxy._common.Design;

/** Static utilities regarding HTML */
public class HtmlUtil implements Design.Utility
{
    /** The common start of any HTML string.  See {@link #toHtmlTable(boolean,String[][])} for an example. */
    public static final String HTML = "<HTML>";

    private static final String _LINE_SEPARATOR = StrUtil.LINE_SEPARATOR;
    
    private HtmlUtil() { }  // prevent instantiation

    /** Tabularize the given DOM tree into an HTML table: one row per displayed node, indented by its depth,
     * followed by one cell per attribute of the node.
     * <p>
     * Attribute values of 80 or more characters get line breaks after ". " and before "http:".
     * @param caption  The HTML table caption, possibly null
     * @param root  The root node
     * @param test  If null, then all nodes will be displayed.<br>Otherwise, predicate : (depth, node.nodeName) -&gt; to display.
     * @param replace  If null, then all node names will be displayed as-is.<br>Otherwise, function : node.nodeName -&gt; to display.
     * @see #_domRecursion(StringBuilder, int, Node, BiPredicate, UnaryOperator) */
    public static String htmlTabularize(String caption, Node root, BiPredicate<Integer, String> test, UnaryOperator<String> replace)
    {
        StringBuilder sb = new StringBuilder("<TABLE>");

        if (caption != null && !caption.isEmpty())
            sb.append("<CAPTION><SMALL><I>").append(sanitizeToHtml(caption)).append("</I></SMALL></CAPTION>").append(_LINE_SEPARATOR);
        
        _domRecursion(sb, 0, root, test, replace);

        return sb.append("</TABLE>").append(_LINE_SEPARATOR).toString();
    }

    /** Recursive engine used by {@link #htmlTabularize(String, Node, BiPredicate, UnaryOperator)} */
    private static void _domRecursion(StringBuilder sb, int depth/*number of parents*/, Node node, BiPredicate<Integer,String> test, UnaryOperator<String> replace)
    {
        // A node that fails the test is skipped together with its whole subtree, because the
        // recursion into children happens inside this branch.
        if (test == null || test.test(depth, node.getNodeName()))
        {
            String node_nodeName = sanitizeToHtml(replace == null ? node.getNodeName() : replace.apply(node.getNodeName()));  
            
            // If replace returns an empty name, the node gets no row, but its children are still
            // visited one level deeper.
            if (!node_nodeName.isEmpty())
            {
                sb.append("<TR>");

                // A node at depth d is indented by d-1 empty cells, so the root (depth 0) and
                // depth 1 have no indent. For example, depth 3 gives two empty cells.
                for (int i = 1; i < depth; ++i)  sb.append("<TD></TD>");

                // Only depth-1 nodes get the left-aligned cell colour. All other depths get the
                // right-aligned one.
                sb.append(depth == 1 ? "<TD bgcolor=#DDEEEE>" : "<TD valign=top align=right bgcolor=#DDEEDD>").append(node_nodeName).append("</TD>");

                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null)
                {
                    for (int i = 0, n = attrs.getLength(); i < n; ++i)
                    {
                        Node attr = attrs.item(i);
                        String name = attr.getNodeName(), 
                               value = sanitizeToHtml(attr.getNodeValue());

                        sb.append("<TD bgcolor=#EEEEDD>");
                        // Attributes named "value" or "name" show only their value, without a
                        // "name=" prefix.
                        if (!"value".equals(name) && !"name".equals(name)) 
                            sb.append(name).append('=');
                        sb.append("<B>");
                        // The value has already been escaped, so the <BR> tags inserted below stay
                        // markup. Inserting them before sanitizeToHtml would turn them into
                        // visible text.
                        if (value.length() < 80)
                            sb.append(value);
                        else
                            sb.append(value.replace(". ", ". <BR>").replace("http:", "<BR>http:"));
                        sb.append("</B></TD>");
                    }
                }

                sb.append("</TR>").append(_LINE_SEPARATOR);
            }

            for (node = node.getFirstChild(); node != null; node = node.getNextSibling())
                _domRecursion(sb, depth + 1, node, test, replace);
        }
    }
    
    /**
     * Wrapper to {@link #htmlTabularize(int,String,String,Collection)} for an array of objects.
     * @param tableWidth  Number of elements per row
     * @param td1  Text placed in each cell before the element
     * @param td2  Text placed in each cell after the element
     * @param objs  The objects array */
    public static String htmlTabularize(int tableWidth, String td1, String td2, Object[] objs)
    {
        return htmlTabularize(tableWidth, td1, td2, Arrays.asList(objs));
    }

    /**
     * Calls {@link Object#toString()} on each element in the Collection elements for &lt;TABLE&gt; output.
     * @param tableWidth  Number of elements per row
     * @param td1  Text placed in each cell before the element
     * @param td2  Text placed in each cell after the element
     * @param elements  The Collection of elements
     * @return &lt;HTML&gt;&lt;TABLE&gt;&lt;TR&gt;&lt;TD&gt;element.toString()&lt;/TD&gt;...  zero elements=&gt;empty string */
    private static String htmlTabularize(int tableWidth, String td1, String td2, Collection<?> elements)
    {
        // A tableWidth of 0 would make i % tableWidth throw ArithmeticException. The assert only
        // reports this when assertions are enabled.
        assert(tableWidth != 0);
        
        // An empty collection gives an empty string, not an empty table.
        if (elements.isEmpty())
            return "";

        StringBuilder buf = new StringBuilder(HTML).append("<TABLE cellpadding=0><TR>");
        
        // Counting starts at 1, so the row break follows every tableWidth-th element. With width
        // 3, that is after the 3rd and the 6th.
        int i = 1;
        for (Object o : elements)
        {
            buf.append("<TD>").append(td1).append(sanitizeToHtml(o.toString())).append(td2).append("</TD>");
            buf.append((i % tableWidth) == 0 ? "</TR><TR>" : "");
            ++i;
        }
        buf.append("</TR></TABLE>");
        
        return buf.toString();
    }

    /**
     * Map to a two-column HTML table of key and value; line breaks in values become &lt;BR&gt;.
     * @param caption  Description placed as the table caption, possibly null
     * @param map : {@link Object#toString()} used
     * @return zero elements =&gt; empty string <br>
     *         Otherwise, format:: &lt;HTML>&lt;TABLE>&lt;CAPTION>caption&lt;/CAPTION>&lt;TR>&lt;TD>key&lt;/TD>&lt;TD>value&lt;/TD>&lt;/TR>*&lt;/TABLE> */
    public static String htmlTabularize(String caption, Map<?,?> map)
    {
        // Keys and values must be non-null, since toString() is called on each of them.
        if (map.isEmpty())
            return "";
        
        StringBuilder sb = new StringBuilder(HTML).append("<TABLE>").append(_LINE_SEPARATOR);

        if (caption != null && !caption.isEmpty())
            sb.append("<CAPTION><SMALL><I>").append(sanitizeToHtml(caption)).append("</I></SMALL></CAPTION>").append(_LINE_SEPARATOR);
        
        for (Map.Entry<?,?> entry : map.entrySet())
        {
            // Escaping happens before "\n" becomes <BR>, so the inserted tags survive.
            String value = sanitizeToHtml(entry.getValue().toString());

            sb.append("<TR><TD valign=top align=right bgcolor=#DDEEDD>").append(sanitizeToHtml(entry.getKey().toString())).append("</TD>")
              .append("<TD bgcolor=#EEEEDD><B>").append(value.replace("\n", "<BR>")).append("</B></TD>")
              .append("</TR>").append(_LINE_SEPARATOR);
        }

        return sb.append("</TABLE>").append(_LINE_SEPARATOR).toString();
    }
    
    
    // <table> / <tr> / <td> pre-processors   ===================================================================================
    
    /** Converts newline-delimited rows of tab-delimited cells into an HTML table. */
    private static String toHtmlTable(boolean hasColHeader, String multiliniedStr)
    {
        // Rows are split on '\n' and cells on '\t'. A blank line gives a row with zero cells,
        // which becomes <HR>.
        String[] lines = DelimitUtil.fastSplits(multiliniedStr, '\n');
        String[][] grid = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i)
            grid[i] = DelimitUtil.fastSplits(lines[i], '\t');

        return toHtmlTable(hasColHeader, grid);
    }
    /**
     * 
     * @param hasColHeader  If true, {@link #toHtmlTable(boolean,String[][])} begins with '&lt;TABLE border=1>'; otherwise '&lt;TABLE>'.
     * @param grid  Rows of cells
     * @return  '&lt;HTML>&lt;TABLE>...&lt;/TABLE>'  zero elements: &lt;HR>  one element (caption): &lt;SMALL>&lt;B>caption&lt;/B>&lt;/SMALL> */
    private static String toHtmlTable(boolean hasColHeader, String[][] grid)
    {
        StringBuilder sb = new StringBuilder(HTML).append(hasColHeader ? "<TABLE border=1>" : "<TABLE>");

        for (String[] cols : grid)
        {
            sb.append("<TR>");
            // A row with exactly one cell becomes a caption instead of a cell.
            switch (cols.length)
            {
            case 0: sb.append("<HR>"); break; 
            case 1: sb.append("<CAPTION><SMALL><B>").append(sanitizeToHtml(cols[0])).append("</B></SMALL></CAPTION>"); break;
            default:
                for (String col : cols)
                    sb.append("<TD>").append(sanitizeToHtml(col)).append("</TD>");
            }
            sb.append("</TR>").append(_LINE_SEPARATOR);
        }
        
        return sb.append("</TABLE>").toString();
    }



    // sanitization / stripping routines   ======================================================================================
    
    /** anti-hack and anti-auto-ui-parser sanitizer */
    public static String sanitizeToHtml(String raw)
    {
        String s = raw;
        
        // '&' must be replaced first. Otherwise the '&' in "&lt;" and "&gt;" produced below would
        // become "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
        int idx = (s.indexOf('&'));
        // The indexOf checks skip the replace when the character is absent.
        if (idx != -1)
            s = s.replace("&", "&amp;");

        idx = (s.indexOf('<'));
        if (idx != -1)
            s = s.replace("<", "&lt;");

        idx = s.indexOf('>');
        if (idx != -1)
            s = s.replace(">", "&gt;");
        
        return s;
    }

    /** Strips all tags from html, keeping the text; &lt;BR&gt; and &lt;P&gt; become line breaks. */
    public static String stripHtml(String html)
    {
        try
        {
            // bring <BR> and <P> to \n
            html = html.replace("<BR>", "\n").replace("<P>", "\n\n");
            
            final StringBuilder buf = new StringBuilder(html.length());

            new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback()
            {
                @Override
                public void handleText(char[] data, int pos)
                {
                    // Only character data is kept. Tags are dropped, and any text inside them is
                    // lost.
                    buf.append(data);
                }
            }, false);

            return buf.toString();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            // An IOException produces the literal text "ERR" rather than an exception.
            return "ERR";
        }
    }

}
