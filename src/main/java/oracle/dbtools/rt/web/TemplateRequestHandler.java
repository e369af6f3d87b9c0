// A RequestHandler whose GET renders an HTML template filled with values().
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;

public abstract class TemplateRequestHandler extends RequestHandler {

    protected TemplateRequestHandler(RequestHandlerMetaData metadata, TemplateResourceGenerator template) {
        super(metadata);
        this.template = template;
    }

    /** The values of the template's placeholders for this request. */
    protected abstract Map<String, String> values(RequestEntity request);

    @Override
    protected Entity get(RequestEntity request) throws IOException {
        return template.generate(LocalePreference.preference(request), values(request)).response(request);
    }

    private final TemplateResourceGenerator template;
}
