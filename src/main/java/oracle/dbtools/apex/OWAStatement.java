/*
 * The fixed database calls of the web toolkit gateway: set up the CGI environment and the page
 * buffer, read the page the procedure wrote (or the file it asked to download), and read the
 * downloaded BLOB or BFILE.
 */
package oracle.dbtools.apex;

import static oracle.dbtools.common.stmt.ParameterAccess.IN;
import static oracle.dbtools.common.stmt.ParameterAccess.OUT;

import java.io.InputStream;
import java.io.Reader;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementBuilder;

public enum OWAStatement {

    /** Binds num_headers, header_names and header_values (arrays of the same size) */
    INIT(StatementBuilder.call()
            .append("declare\n"
                    + "  nm owa.vc_arr := :header_names;\n"
                    + "  vl owa.vc_arr := :header_values;\n"
                    + "begin\n"
                    + "  owa.init_cgi_env(:num_headers, nm, vl);\n"
                    + "  htp.init;\n"
                    + "  htp.htbuf_len := 63;\n"
                    + "end;")
            .parameter("header_names", String[].class, IN)
            .parameter("header_values", String[].class, IN)
            .parameter("num_headers", Integer.class, IN)
            .build()),

    /** Outs the page as lob, whether it is a file download as is_file ("true"/"false") and its doc_info */
    GET_PAGE(StatementBuilder.call()
            .append("declare\n"
                    + "  page htp.htbuf_arr;\n"
                    + "  nrows integer := 2147483647;\n"
                    + "  content clob;\n"
                    + "  info varchar2(32767);\n"
                    + "begin\n"
                    + "  owa.get_page(page, nrows);\n"
                    + "  dbms_lob.createtemporary(content, true);\n"
                    + "  for i in 1 .. nrows loop\n"
                    + "    if page(i) is not null then\n"
                    + "      dbms_lob.writeappend(content, length(page(i)), page(i));\n"
                    + "    end if;\n"
                    + "  end loop;\n"
                    + "  :lob := content;\n"
                    + "  if wpg_docload.is_file_download then\n"
                    + "    wpg_docload.get_download_file(info);\n"
                    + "    :is_file := 'true';\n"
                    + "  else\n"
                    + "    :is_file := 'false';\n"
                    + "  end if;\n"
                    + "  :doc_info := info;\n"
                    + "end;")
            .parameter("lob", Reader.class, OUT)
            .parameter("is_file", String.class, OUT)
            .parameter("doc_info", String.class, OUT)
            .build()),

    /** Outs the downloaded BLOB as content */
    DOWNLOAD_BLOB(StatementBuilder.call()
            .append("declare\n"
                    + "  b blob;\n"
                    + "begin\n"
                    + "  wpg_docload.get_download_blob(b);\n"
                    + "  :content := b;\n"
                    + "end;")
            .parameter("content", InputStream.class, OUT)
            .build()),

    /** Outs the downloaded BFILE, read into a BLOB, as content */
    DOWNLOAD_BFILE(StatementBuilder.call()
            .append("declare\n"
                    + "  f bfile;\n"
                    + "  b blob;\n"
                    + "begin\n"
                    + "  wpg_docload.get_download_bfile(f);\n"
                    + "  dbms_lob.createtemporary(b, true);\n"
                    + "  dbms_lob.fileopen(f, dbms_lob.file_readonly);\n"
                    + "  dbms_lob.loadfromfile(b, f, dbms_lob.getlength(f));\n"
                    + "  dbms_lob.fileclose(f);\n"
                    + "  :content := b;\n"
                    + "end;")
            .parameter("content", InputStream.class, OUT)
            .build());

    private OWAStatement(Statement stmt) {
        this.stmt = stmt;
    }

    public Statement stmt() {
        return stmt;
    }

    private final Statement stmt;
}
