// The formatting parameters a client asks for in its Accept header, e.g. Accept: application/json; pretty=true.
package oracle.dbtools.rt.web;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.rt.entity.EntityHeader;

public final class AcceptFormatting {

    public static AcceptFormatting contentFormatting(RequestEntity request) {
        EntityHeader accept = request.headers().header("Accept");
        StringBuilder text = new StringBuilder();
        if (accept != null) {
            String sep = "";
            for (String value : accept.values()) {
                text.append(sep).append(value);
                sep = ", ";
            }
        }
        return new AcceptFormatting(HttpHeaderValue.parse(text).asAssociatveArray());
    }

    /** The Accept header's parameters by name (a media type itself maps to null). */
    public AssociativeArray<CharSequence, CharSequence> parameters() {
        return parameters;
    }

    private AcceptFormatting(AssociativeArray<CharSequence, CharSequence> parameters) {
        this.parameters = parameters;
    }

    private final AssociativeArray<CharSequence, CharSequence> parameters;
}
