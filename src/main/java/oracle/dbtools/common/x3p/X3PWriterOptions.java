// How X3PFactory writes XML: the indentation of nested elements and the elements whose text goes in CDATA sections.
package oracle.dbtools.common.x3p;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class X3PWriterOptions {

    /**
     * @param indent the number of tabs each nesting level is indented by
     * @param indenting true to start each element on a line of its own, indented by its depth
     * @param cdata the paths of the elements whose text is written as a CDATA section
     */
    public X3PWriterOptions(int indent, boolean indenting, X3PPath[] cdata) {
        this.indent = indent;
        this.indenting = indenting;
        this.cdata = Collections.unmodifiableList(Arrays.asList(cdata.clone()));
    }

    public int indent() {
        return indent;
    }

    public boolean indenting() {
        return indenting;
    }

    public boolean isCData(X3PPath path) {
        return cdata.contains(path);
    }

    private final int indent;
    private final boolean indenting;
    private final List<X3PPath> cdata;
}
