/*
 * Reads Couchbase Lite views for a field (talhao_id), optionally narrowed to one lab_id, and turns
 * the matching documents into files. Each row's attachment (page.html, shapes.zip or shape.zip) is
 * copied to a temp file in the app's cache or external files directory, and the method returns a
 * map from a display label to that file's URI. Labels come from one of three places: a linked lab
 * document found through the row's lab_id, recomendacaoLabel, or task fields. deleteFiles accepts
 * such a map and removes the copies, while the has… methods only count matching rows. The class
 * also zips and unzips files, maps crop phase names to ordinals, computes Jenks natural breaks
 * over a list of Doubles, and saves or loads a String-to-Boolean map as JSON in the default
 * SharedPreferences.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.util.Log;
import com.google.common.io.Closeables;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Every method is static, and the methods share only TAG. The one nested class is a non-static
 * inner class, so creating it needs an enclosing dbUtils instance.
 */
public class dbUtils
{
    /**
     * Log tag used by both the Couchbase Lite Log calls and the android.util.Log calls below.
     */
    final private static String TAG = "dbUtils";

    /**
     * Returns an unsorted HashMap from a lab label to the URI of a cached copy of each book's
     * page.html. The map is empty when the query fails or finds no rows. Rows that hit a
     * NullPointerException are skipped without logging, for example a missing lab_id, lab
     * document, Data list or attachment.
     */
    public static HashMap<String, URI> getBooksFromTalhao(Application app, String talhao_id)
    {
        View booksView;
        Query booksQuery = null;
        QueryEnumerator booksQueryIt;
        HashMap<String, URI> booksPages = new HashMap<>(0);

        Database db = app.getDatabase();
        // Design document "book", view "books"; the view's keys are arrays whose first element is
        // the field id.
        booksView = db.getView(String.format("%s/%s", "book", "books"));
        try
        {
            booksQuery = booksView.createQuery();
            // With view key collation, null sorts before every other value and an object sorts
            // after all of them. The range from [talhao_id, null] to [talhao_id, {}] therefore
            // covers every key whose first element is talhao_id.
            booksQuery.setStartKey(Arrays.asList(talhao_id, null));
            booksQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            // A failure here is logged and leaves the enumerator null, so the method returns an
            // empty map instead of throwing.
            booksQueryIt = booksQuery.run();
        }
        catch (Exception e)
        {
            booksQueryIt = null;
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (booksQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (booksQueryIt.hasNext())
            {
                QueryRow booksQueryRow = booksQueryIt.next();

                try
                {
                    Document doc = booksQueryRow.getDocument();
                    // The row document stores only the lab document's id. Its label is read from
                    // that second document, and a missing lab_id makes toString throw the
                    // NullPointerException caught below.
                    Document document = document_db.getDocument(doc.getProperty("lab_id").toString());

                    // The lab document must have "Data" as a list whose first element holds a
                    // "properties" map with its own "Data" value. That value's toString becomes
                    // the label, and a different shape fails with an exception.
                    ArrayList<HashMap<String, Object>> document_props = (ArrayList<HashMap<String, Object>>)
                            document.getProperty("Data");
                    Object propVal = ((HashMap<String, Object>) document_props.get(0).get("properties")).get("Data");
                    String descricao_page = propVal.toString();

                    // When two books resolve to the same lab label, only the first row in key
                    // order keeps its entry. Later ones are skipped before any file is created.
                    if (booksPages.get(descricao_page) != null)
                        continue;

                    SavedRevision rev = doc.getCurrentRevision();
                    Attachment bookAtt = rev.getAttachment("page.html");

                    Log.w(TAG, "Recuperando anexos do documento: %s", doc.getId().toString());

                    // A missing page.html makes bookAtt null and this line throw, which skips the
                    // row. getContent can also throw CouchbaseLiteException, which is printed and
                    // skips the row.
                    InputStream bookInputStream = bookAtt.getContent();
                    File outputDir = app.getCacheDir();
                    // createTempFile adds a unique part between the document id prefix and the
                    // .html suffix, so repeated calls never overwrite earlier copies.
                    File pathReceita = File.createTempFile(doc.getId(), ".html", outputDir);

                    copyInputStreamToFile(bookInputStream, pathReceita);

                    URI pathReceitaAsFile = pathReceita.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(bookInputStream);

                    // The value is an absolute file: URI, which deleteFiles can turn back into a
                    // File.
                    booksPages.put(descricao_page, pathReceitaAsFile);
                }
                catch (IOException | CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        return booksPages;
    }

    /**
     * Copies one document's page.html into the cache directory and returns the copy's file URI as
     * a string. Any exception, including a missing attachment, is logged and reported to Firebase
     * Crash, and then null is returned.
     */
    public static String getPathFromBook(Application app, Document doc)
    {
        String pathReceita;

        try
        {
            SavedRevision rev = doc.getCurrentRevision();
            Attachment bookAtt = rev.getAttachment("page.html");

            Log.w(TAG, "Recuperando anexos do documento: %s", doc.getId().toString());

            InputStream bookInputStream = bookAtt.getContent();
            File outputDir = app.getCacheDir();
            File pathReceitaAsFile = File.createTempFile(doc.getId(), ".html", outputDir);

            copyInputStreamToFile(bookInputStream, pathReceitaAsFile);
            Closeables.closeQuietly(bookInputStream);
            // Example of the returned form: a file named from the document id in the cache
            // directory becomes a "file:/…/<id><digits>.html" string.
            pathReceita = pathReceitaAsFile.getAbsoluteFile().toURI().toString();
        }
        catch (Exception e)
        {
            android.util.Log.e(TAG, "Falha ao recuperar path do book", e);
            FirebaseCrash.report(e);
            return null;
        }

        return pathReceita;
    }

    /**
     * Same flow as getBooksFromTalhao, but it reads view recomendacao/recomendacoesmap and writes
     * the copies to the external files directory. The label adds the row's cultura, rendimento and
     * cultivo to the lab label. With lab label "L1", cultura Soja, rendimento 3.5 and cultivo 1
     * the label is "L1-Soja-3.5-1".
     */
    public static TreeMap<String, URI> getRecomendacoesFromTalhao(Application app, String talhao_id)
    {
        View recomendacoesView;
        Query recomendacoesQuery = null;
        QueryEnumerator recomendacoesQueryIt;
        HashMap<String, URI> recomendacoesPages = new HashMap<>(0);

        Database db = app.getDatabase();
        recomendacoesView = db.getView(String.format("%s/%s", "recomendacao", "recomendacoesmap"));
        try
        {
            recomendacoesQuery = recomendacoesView.createQuery();
            recomendacoesQuery.setStartKey(Arrays.asList(talhao_id, null));
            recomendacoesQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            recomendacoesQueryIt = recomendacoesQuery.run();
        }
        catch (Exception e)
        {
            recomendacoesQueryIt = null;
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (recomendacoesQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (recomendacoesQueryIt.hasNext())
            {
                QueryRow recomendacoesQueryRow = recomendacoesQueryIt.next();

                try
                {
                    Document doc = recomendacoesQueryRow.getDocument();
                    Document document = document_db.getDocument(doc.getProperty("lab_id").toString());
                    ArrayList<HashMap<String, Object>> document_props = (ArrayList<HashMap<String, Object>>)
                            document.getProperty("Data");
                    Object propVal = ((HashMap<String, Object>) document_props.get(0).get("properties")).get("Data");
                    // Missing cultura, rendimento or cultivo do not throw here; string
                    // concatenation writes them as "null".
                    String descricao_page = propVal.toString() + "-" + recomendacoesQueryRow.getDocument().getProperty("cultura") +
                            "-" + recomendacoesQueryRow.getDocument().getProperty("rendimento") + "-" + recomendacoesQueryRow.getDocument().getProperty("cultivo");

                    SavedRevision rev = doc.getCurrentRevision();
                    Attachment bookAtt = rev.getAttachment("page.html");

                    Log.w(TAG, "Recuperando anexos do documento: %s", doc.getId().toString());

                    InputStream bookInputStream = bookAtt.getContent();
                    // getExternalFilesDir can return null when external storage is unavailable.
                    // createTempFile then falls back to the default temporary-file directory.
                    File outputDir = app.getExternalFilesDir(null);
                    File pathReceita = File.createTempFile(doc.getId(), ".html", outputDir);

                    copyInputStreamToFile(bookInputStream, pathReceita);

                    URI pathReceitaAsFile = pathReceita.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(bookInputStream);

                    // Unlike the books lookup there is no duplicate check. A later row with the
                    // same label replaces the earlier entry, and the earlier copy stays on disk
                    // without a map entry.
                    recomendacoesPages.put(descricao_page, pathReceitaAsFile);
                }
                catch (IOException | CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        // The TreeMap orders entries by label in natural String order, so "L1-Milho-…" comes
        // before "L1-Soja-…".
        return new TreeMap<>(recomendacoesPages);
    }


    /**
     * Deletes every file named by the values of a map such as those returned above. A value must
     * be either a file: URI or a File, and any other type fails the cast with ClassCastException.
     */
    public static void deleteFiles(Map<String, ?> files)
    {
        for (String key : files.keySet())
        {
            Object obj = files.get(key);
            File file;

            if (obj instanceof URI)
            {
                URI uri = (URI) obj;
                // new File(URI) accepts only an absolute, hierarchical file: URI; the URIs built
                // by this class meet that.
                file =  new File(uri);
            }
            else
            {
                file = (File) obj;
            }

            // A file that cannot be deleted, for example one already gone, is only logged, and the
            // loop continues with the next entry.
            if (!file.delete())
                android.util.Log.e(TAG, file.getName() + " not deleted");
        }
    }

    /**
     * Copies shapes.zip rather than page.html, using view recomendacao/recomendacoes instead of
     * recomendacoesmap. It builds the same "lab-cultura-rendimento-cultivo" labels as
     * getRecomendacoesFromTalhao.
     */
    public static TreeMap<String, URI> getRecomendacoesSHAPEFromTalhao(Application app, String talhao_id)
    {
        View recomendacoesView;
        Query recomendacoesQuery = null;
        QueryEnumerator recomendacoesQueryIt;
        HashMap<String, URI> recomendacoesPages = new HashMap<>(0);

        Database db = app.getDatabase();

        recomendacoesView = db.getView(String.format("%s/%s", "recomendacao", "recomendacoes"));
        try
        {
            recomendacoesQuery = recomendacoesView.createQuery();
            recomendacoesQuery.setStartKey(Arrays.asList(talhao_id, null));
            recomendacoesQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            recomendacoesQueryIt = recomendacoesQuery.run();
        }
        catch (Exception e)
        {
            recomendacoesQueryIt = null;
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (recomendacoesQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (recomendacoesQueryIt.hasNext())
            {
                QueryRow recomendacaoQueryRow = recomendacoesQueryIt.next();

                try
                {
                    Document doc = recomendacaoQueryRow.getDocument();
                    Document document = document_db.getDocument(doc.getProperty("lab_id").toString());
                    ArrayList<HashMap<String, Object>> document_props = (ArrayList<HashMap<String, Object>>)
                            document.getProperty("Data");
                    Object propVal = ((HashMap<String, Object>) document_props.get(0).get("properties")).get("Data");
                    String descricao_page = propVal.toString() + "-" + recomendacaoQueryRow.getDocument().getProperty("cultura") +
                            "-" + recomendacaoQueryRow.getDocument().getProperty("rendimento") + "-" + recomendacaoQueryRow.getDocument().getProperty("cultivo");

                    SavedRevision rev = doc.getCurrentRevision();
                    Attachment recomendacaoAtt = rev.getAttachment("shapes.zip");
                    // Rows without a shapes.zip are skipped here, before any temp file is created,
                    // so they leave no entry and no file.
                    if (recomendacaoAtt == null)
                        continue;

                    InputStream recomendacaoInputStream = recomendacaoAtt.getContent();
                    File outputDir = app.getExternalFilesDir(null);
                    File pathShape = File.createTempFile(doc.getId(), ".zip", outputDir);

                    copyInputStreamToFile(recomendacaoInputStream, pathShape);

                    URI pathShapeAsFile = pathShape.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(recomendacaoInputStream);

                    recomendacoesPages.put(descricao_page, pathShapeAsFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        return new TreeMap<>(recomendacoesPages);
    }

    /**
     * Returns null rather than an empty map when nothing was copied. For example, cultura Soja,
     * rendimento 3.5, cultivo 1, VDesejado 70 and PRNT 80 give the label "Soja - 3.5 T/ha - 1º
     * Cultivo - (V% 70 PRNT 80)"; with pHDesejado 6 the last part is "(pH 6 PRNT 80)".
     */
    public static TreeMap<String, URI> getRecomendacoesSHAPEFromTalhaoLaudo(Application app,
                                                                            String talhao_id, String lab_id)
    {
        // Range from [talhao_id, lab_id] to [talhao_id, lab_id, {}]. The two-element key sorts
        // before every longer key with the same prefix, and the trailing object sorts after all of
        // them. The range thus covers keys that start with both ids.
        View recomendacoesView;
        Query recomendacoesQuery = null;
        QueryEnumerator recomendacoesQueryIt;
        HashMap<String, URI> recomendacoesPages = new HashMap<>(0);

        Database db = app.getDatabase();
        recomendacoesView = db.getView(String.format("%s/%s", "recomendacao", "recomendacoesmap"));
        try
        {
            recomendacoesQuery = recomendacoesView.createQuery();
            recomendacoesQuery.setStartKey(Arrays.asList(talhao_id, lab_id));
            recomendacoesQuery.setEndKey(Arrays.asList(talhao_id, lab_id, new HashMap<String, String>()));
            recomendacoesQueryIt = recomendacoesQuery.run();
        }
        catch (Exception e)
        {
            recomendacoesQueryIt = null;
            android.util.Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (recomendacoesQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (recomendacoesQueryIt.hasNext())
            {
                QueryRow recomendacaoQueryRow = recomendacoesQueryIt.next();

                try
                {
                    Document doc = recomendacaoQueryRow.getDocument();
                    // Unlike getRecomendacoesSHAPEFromTalhao, the label comes from the row
                    // document's own fields and no lab document is read.
                    String descricao_page = recomendacaoLabel(doc);

                    SavedRevision rev = doc.getCurrentRevision();
                    Attachment recomendacaoAtt = rev.getAttachment("shapes.zip");
                    if (recomendacaoAtt == null)
                        continue;

                    InputStream recomendacaoInputStream = recomendacaoAtt.getContent();
                    File outputDir = app.getExternalFilesDir(null);
                    File pathShape = File.createTempFile(doc.getId(), ".zip", outputDir);

                    copyInputStreamToFile(recomendacaoInputStream, pathShape);

                    URI pathShapeAsFile = pathShape.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(recomendacaoInputStream);

                    // Rows with equal labels replace one another, and the last row in key order
                    // wins.
                    recomendacoesPages.put(descricao_page, pathShapeAsFile);
                }
                catch (IOException | CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        if (recomendacoesPages.size() > 0)
            return new TreeMap<>(recomendacoesPages);
        else
            return null;
    }

    /**
     * Collects shape.zip attachments from view tasks/cnhlogs. Each key is "task_type", a newline,
     * then "descricao-raw_tag_name". For example, task_type Plantio, descricao Area 1 and
     * raw_tag_name T7 give "Plantio\nArea 1-T7".
     */
    public static TreeMap<String, URI> getAplicacoesSHAPEFromTalhao(Application app, String talhao_id)
    {
        View aplicacoesView;
        Query aplicacoesQuery = null;
        QueryEnumerator aplicacoesQueryIt;
        HashMap<String, URI> aplicacoesPages = new HashMap<>(0);

        Database db = app.getDatabase();

        aplicacoesView = db.getView(String.format("%s/%s", "tasks", "cnhlogs"));
        try
        {
            aplicacoesQuery = aplicacoesView.createQuery();
            aplicacoesQuery.setStartKey(Arrays.asList(talhao_id, null));
            aplicacoesQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            aplicacoesQueryIt = aplicacoesQuery.run();
        }
        catch (Exception e)
        {
            aplicacoesQueryIt = null;
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (aplicacoesQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (aplicacoesQueryIt.hasNext())
            {
                QueryRow aplicacaoQueryRow = aplicacoesQueryIt.next();

                try
                {
                    Document doc = aplicacaoQueryRow.getDocument();
                    // String.valueOf and the concatenation below both write a missing property as
                    // "null", so label building never throws here.
                    String descricao_page = String.valueOf(doc.getProperty("descricao"));

                    String title = doc.getProperty("task_type") + "\n"
                            + descricao_page + "-" + doc.getProperty("raw_tag_name");

                    SavedRevision rev = doc.getCurrentRevision();
                    // The attachment name here is shape.zip, singular, unlike shapes.zip in the
                    // recommendation lookups.
                    Attachment shapeAtt = rev.getAttachment("shape.zip");
                    if (shapeAtt == null)
                        continue;

                    InputStream shapeInputStream = shapeAtt.getContent();
                    File outputDir = app.getExternalFilesDir(null);
                    File pathShape = File.createTempFile(doc.getId(), ".zip", outputDir);

                    copyInputStreamToFile(shapeInputStream, pathShape);

                    URI pathShapeAsFile = pathShape.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(shapeInputStream);

                    // Entries are keyed by the full title, so two tasks with the same type,
                    // description and tag name keep only the later one.
                    aplicacoesPages.put(title, pathShapeAsFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        return new TreeMap<>(aplicacoesPages);
    }

    /**
     * True when view book/books2 has any row for the field; query errors give false.
     */
    public static Boolean hasBookFromTalhao(Application app, String talhao_id)
    {
        View booksView;
        Query booksQuery = null;
        QueryEnumerator booksQueryIt;

        Database db = app.getDatabase();
        booksView = db.getView(String.format("%s/%s", "book", "books2"));
        try
        {
            booksQuery = booksView.createQuery();
            booksQuery.setStartKey(Arrays.asList(talhao_id, null));
            booksQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            // With AFTER the query answers from the index as it stands and updates it afterwards.
            // A document saved just before the call may therefore not be counted until a later
            // call.
            booksQuery.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            booksQueryIt = booksQuery.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
            return false;
        }

        if (booksQueryIt != null)
            return booksQueryIt.getCount() > 0;

        return false;
    }

    /**
     * Same check as hasBookFromTalhao, restricted to keys that start with both talhao_id and
     * lab_id.
     */
    public static Boolean hasBookFromTalhaoLaudo(Application app, String talhao_id, String lab_id)
    {
        View booksView;
        Query booksQuery = null;
        QueryEnumerator booksQueryIt;

        Database db = app.getDatabase();
        booksView = db.getView(String.format("%s/%s", "book", "books2"));
        try
        {
            booksQuery = booksView.createQuery();
            booksQuery.setStartKey(Arrays.asList(talhao_id, lab_id));
            booksQuery.setEndKey(Arrays.asList(talhao_id, lab_id, new HashMap<String, String>()));
            booksQuery.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            booksQueryIt = booksQuery.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error creating booksQuery.", e);
            return false;
        }

        if (booksQueryIt != null)
            return booksQueryIt.getCount() > 0;

        return false;
    }

    /**
     * Returns the document of the first row, the one with the smallest key, among books for this
     * field and lab. It returns null when there is none or the query fails.
     */
    public static Document getBookFromTalhaoLaudo(Application app, String talhao_id, String lab_id)
    {
        View booksView;
        Query booksQuery;
        QueryEnumerator booksQueryIt;

        Database db = app.getDatabase();
        booksView = db.getView(String.format("%s/%s", "book", "books2"));
        try
        {
            // No index update mode is set, so the default mode refreshes the index before the rows
            // are read, unlike the has… checks.
            booksQuery = booksView.createQuery();
            booksQuery.setStartKey(Arrays.asList(talhao_id, lab_id));
            booksQuery.setEndKey(Arrays.asList(talhao_id, lab_id, new HashMap<String, String>()));
            booksQueryIt = booksQuery.run();
            if (booksQueryIt.getCount() > 0)
            {
                QueryRow booksQueryRow = booksQueryIt.getRow(0);
                return booksQueryRow.getDocument();
            }
        }
        catch (Exception e)
        {
            android.util.Log.e(TAG, "Error creating booksQuery.", e);
            return null;
        }

        return null;
    }

    /**
     * True when view recomendacao/recomendacao2 has any row for the field; errors give false.
     */
    public static Boolean hasRecomendacaoFromTalhao(Application app, String talhao_id)
    {
        View recomendacao2View;
        Query recomendacao2Query = null;
        QueryEnumerator recomendacao2QueryIt;

        Database db = app.getDatabase();
        recomendacao2View = db.getView(String.format("%s/%s", "recomendacao", "recomendacao2"));
        try
        {
            recomendacao2Query = recomendacao2View.createQuery();
            // A one-element start key sorts before every longer array beginning with talhao_id, so
            // this matches [talhao_id, null] as a lower bound.
            recomendacao2Query.setStartKey(Arrays.asList(talhao_id));
            recomendacao2Query.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            recomendacao2Query.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            recomendacao2QueryIt = recomendacao2Query.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error creating recomendacao2Query.", e);
            return false;
        }

        if (recomendacao2QueryIt != null)
            return recomendacao2QueryIt.getCount() > 0;

        return false;
    }

    /**
     * Like hasRecomendacaoFromTalhao but limited to keys beginning with talhao_id and lab_id. It
     * also reads the index without waiting for it to update.
     */
    public static Boolean hasRecomendacaoFromTalhaoLaudo(Application app, String talhao_id, String lab_id)
    {
        View recomendacao2View;
        Query recomendacao2Query = null;
        QueryEnumerator recomendacao2QueryIt;

        Database db = app.getDatabase();
        recomendacao2View = db.getView(String.format("%s/%s", "recomendacao", "recomendacao2"));
        try
        {
            recomendacao2Query = recomendacao2View.createQuery();
            recomendacao2Query.setStartKey(Arrays.asList(talhao_id, lab_id));
            recomendacao2Query.setEndKey(Arrays.asList(talhao_id, lab_id, new HashMap<String, String>()));
            recomendacao2Query.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            recomendacao2QueryIt = recomendacao2Query.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error creating recomendacao2Query.", e);
            return false;
        }

        if (recomendacao2QueryIt != null)
            return recomendacao2QueryIt.getCount() > 0;

        return false;
    }

    /**
     * Copies page.html and returns null when empty. Labels are those of
     * getRecomendacoesSHAPEFromTalhaoLaudo.
     */
    public static TreeMap<String, URI> getRecomendacoesFromTalhaoLaudo(Application app, String talhao_id,
                                                                        String lab_id)
    {
        View recomendacoesView;
        Query recomendacoesQuery = null;
        QueryEnumerator recomendacoesQueryIt;
        HashMap<String, URI> recomendacoesPages = new HashMap<>(0);

        Database db = app.getDatabase();
        recomendacoesView = db.getView(String.format("%s/%s", "recomendacao", "recomendacoesmap"));
        try
        {
            recomendacoesQuery = recomendacoesView.createQuery();
            recomendacoesQuery.setStartKey(Arrays.asList(talhao_id, lab_id));
            recomendacoesQuery.setEndKey(Arrays.asList(talhao_id, lab_id, new HashMap<String, String>()));
            recomendacoesQueryIt = recomendacoesQuery.run();
        }
        catch (Exception e)
        {
            recomendacoesQueryIt = null;
            android.util.Log.e(TAG, "Error creating booksQuery.", e);
        }
        if (recomendacoesQueryIt != null)
        {
            Database document_db = app.getDatabase();

            while (recomendacoesQueryIt.hasNext())
            {
                QueryRow recomendacaoQueryRow = recomendacoesQueryIt.next();

                try
                {
                    Document doc = recomendacaoQueryRow.getDocument();
                    String descricao_page = recomendacaoLabel(doc);

                    SavedRevision rev = doc.getCurrentRevision();
                    // Unlike the SHAPE variant there is no null check. A row without page.html
                    // throws a NullPointerException at getContent, and that row is skipped.
                    Attachment recomendacaoAtt = rev.getAttachment("page.html");

                    Log.w(TAG, "Recuperando anexos do documento: %s", doc.getId().toString());

                    InputStream recomendacaoInputStream = recomendacaoAtt.getContent();
                    File outputDir = app.getExternalFilesDir(null);
                    File pathReceita = File.createTempFile(doc.getId(), ".html", outputDir);

                    copyInputStreamToFile(recomendacaoInputStream, pathReceita);

                    URI pathReceitaAsFile = pathReceita.getAbsoluteFile().toURI();

                    Closeables.closeQuietly(recomendacaoInputStream);

                    recomendacoesPages.put(descricao_page, pathReceitaAsFile);
                }
                catch (IOException | CouchbaseLiteException e)
                {
                    e.printStackTrace();
                }
                catch (NullPointerException e)
                {
                }
            }
        }

        if (recomendacoesPages.size() > 0)
            return new TreeMap<>(recomendacoesPages);
        else
            return null;
    }

    /**
     * The label of a recommendation in both lookups above, so that a label chosen from one finds
     * its entry in the other. String.valueOf turns a missing pHDesejado into "null". Rows without
     * it therefore get the V% label, and rows with it get the pH label.
     */
    private static String recomendacaoLabel(Document doc)
    {
        String descricao_page;
        // A pHDesejado stored as the literal string "null" also takes the V% branch, because only
        // its string form is compared.
        if (String.valueOf(doc.getProperty("pHDesejado")).equals("null"))
            descricao_page = doc.getProperty("cultura") + " - "
                    + doc.getProperty("rendimento") + " T/ha - "
                    + doc.getProperty("cultivo") + "º Cultivo - "
                    + "(V% " + doc.getProperty("VDesejado")
                    + " PRNT " + doc.getProperty("PRNT") + ")";
        else
            descricao_page = doc.getProperty("cultura") + " - "
                    + doc.getProperty("rendimento") + " T/ha - "
                    + doc.getProperty("cultivo") + "º Cultivo - "
                    + "(pH " + doc.getProperty("pHDesejado")
                    + " PRNT " + doc.getProperty("PRNT") + ")";
        return descricao_page;
    }

    /**
     * True when tasklog/tasklogs has any row for the field; query errors read as false.
     */
    public static Boolean hasAplicacaoFromTalhao(Application app, String talhao_id)
    {
        View aplicacoesView = null;
        Query aplicacoesViewQuery = null;
        QueryEnumerator aplicacoesViewQueryIt;

        Database db = app.getDatabase();
        aplicacoesView = db.getView(String.format("%s/%s", "tasklog", "tasklogs"));
        try
        {
            aplicacoesViewQuery = aplicacoesView.createQuery();
            aplicacoesViewQuery.setStartKey(Arrays.asList(talhao_id));
            aplicacoesViewQuery.setEndKey(Arrays.asList(talhao_id, new HashMap<String, String>()));
            // AFTER mode, as in the other existence checks: the answer can miss task logs saved
            // just before the call.
            aplicacoesViewQuery.setIndexUpdateMode(Query.IndexUpdateMode.AFTER);
            aplicacoesViewQueryIt = aplicacoesViewQuery.run();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error creating Applicacoes query.", e);
            return false;
        }

        if (aplicacoesViewQueryIt != null)
            return aplicacoesViewQueryIt.getCount() > 0;

        return false;
    }

    /**
     * Writes the whole stream into file, replacing any existing content. Errors are printed and
     * not thrown, so a caller cannot tell a partial copy from a complete one. The input stream is
     * closed here only when copying finishes without an exception.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file)
    {
        // append = false
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop. It returns 0 only for a
                // zero-length buffer, which cannot happen with this 1024-byte one.
                while ((len = inputStream.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                // The output is closed in finally even when a read or write fails; the exception
                // then reaches the outer catch.
                out.close();
            }
            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unzip it
     *
     * @param zipFile      input zip file
     * @param output       zip file output folder
     */
    public static void unzip(File zipFile, File output) throws IOException
    {
        // Extracts every entry of zipFile under output, creating directories as needed and
        // overwriting existing files. Unlike copyInputStreamToFile, it throws IOException on
        // failure, and any files written before the failure remain.
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try
        {
            File destinationDir = output;
            String destinationPath = destinationDir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/outer" from passing a
            // startsWith test meant for "/data/out".
            String destinationPrefix = destinationPath.endsWith(File.separator)
                    ? destinationPath : destinationPath + File.separator;
            byte[] buffer = new byte[8192];
            int len;
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null)
            {
                File file = new File(destinationDir, zipEntry.getName());
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links. With output "/data/out", an entry named
                // "../x.txt" resolves to "/data/x.txt" and is rejected. An entry that resolves to
                // the output directory itself is allowed.
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPrefix))
                    throw new IOException("Zip entry outside of output directory: " + zipEntry.getName());
                // For a file entry only its parent directory is created. mkdirs returning false
                // while the directory still does not exist ends the extraction with
                // FileNotFoundException.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (zipEntry.isDirectory())
                {
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(file);
                try
                {
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // whole archive; getNextEntry then moves to the next one.
                    while ((len = zis.read(buffer)) != -1)
                    {
                        fos.write(buffer, 0, len);
                    }
                }
                finally
                {
                    fos.close();
                }
                zipEntry = zis.getNextEntry();
            }
        }
        finally
        {
            // Closing here runs on success and on every exception thrown above, including the
            // rejected-entry IOException.
            zis.close();
        }
    }

    /**
     * @param outFile zip output file
     * @param files input files to zip
     */
    public static void zip(File outFile, List<File> files) throws IOException
    {
        // Writes the given files, in list order, as flat entries of a new zip at outFile,
        // replacing any existing file. Directory structure is dropped, so two inputs with the same
        // file name make putNextEntry fail with a duplicate-entry ZipException.
        BufferedInputStream origin;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
        try
        {
            byte[] data = new byte[8192];
            for (File file : files)
            {
                android.util.Log.v("Compress", "Adding: " + file);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, 8192);
                try
                {
                    // getName already holds no path separator, so the entry name is just the file
                    // name; the substring is a no-op for these names.
                    ZipEntry entry = new ZipEntry(file.getName().substring(file.getName().lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 8192)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                }
                finally
                {
                    // Each input is closed in finally before the next one is opened. The zip
                    // output is closed only once, at the end.
                    origin.close();
                }
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Maps a crop name and a phase name to that phase's 0-based position in the crop's cycle; for
     * example ("Trigo", "Espigamento") gives 5. Names must match exactly, accents included. An
     * unknown crop gives 0, and an unknown phase gives 0 except for Milho, where it gives 10. A
     * null cultura or fase_it throws NullPointerException, because a String switch calls hashCode.
     */
    public static int getNumericFase(String cultura, String fase_it)
    {
        int fase;

        switch (cultura)
        {
            case "Soja":         
                switch (fase_it) //TODO: trocar para inteiros já na base
                {
                    case "Pré-Plantio":
                        fase = 0;
                        break;
                    case "Emergência":
                        fase = 1;
                        break;
                    case "Vegetativo":
                        fase = 2;
                        break;
                    case "Floração":
                        fase = 3;
                        break;
                    case "Desenvolvimento de Vagens":
                        fase = 4;
                        break;
                    case "Enchimento de Grão":
                        fase = 5;
                        break;
                    case "Maturação":
                        fase = 6;
                        break;
                    default:
                        fase = 0;
                }   
                break;
            case "Feijão":         
                switch (fase_it) //TODO: trocar para inteiros já na base
                {
                    case "Pré-Plantio":
                        fase = 0;
                        break;
                    case "Emergência":
                        fase = 1;
                        break;
                    case "Folhas Primárias":
                        fase = 2;
                        break;
                    case "1º Trifólio":
                        fase = 3;
                        break;
                    case "2º Trifólio":
                        fase = 4;
                        break;
                    case "3º Trifólio":
                        fase = 5;
                        break;
                    case "Floração":
                        fase = 6;
                        break;
                    case "Formação de Vagens":
                        fase = 7;
                        break;
                    case "Enchimento de Vagens":
                        fase = 8;
                        break;
                    case "Maturação":
                        fase = 9;
                        break;
                    default:
                        fase = 0;
                }   
                break;
            case "Trigo":         
                switch (fase_it) //TODO: trocar para inteiros já na base
                {
                    case "Pré-Plantio":
                        fase = 0;
                        break;
                    case "Emergência":
                        fase = 1;
                        break;
                    case "Afilhamento":
                        fase = 2;
                        break;
                    case "Enlongação":
                        fase = 3;
                        break;
                    case "Emborrachamento":
                        fase = 4;
                        break;
                    case "Espigamento":
                        fase = 5;
                        break;
                    case "Grão em massa":
                        fase = 6;
                        break;
                    case "Maturação":
                        fase = 7;
                        break;
                    default:
                        fase = 0;
                }   
                break;
            case "Milho":       
                switch (fase_it) //TODO: trocar para inteiros já na base
                {
                    case "Pré-Plantio":
                        fase = 0;
                        break;
                    case "V1":
                        fase = 1;
                        break;
                    case "V2":
                        fase = 2;
                        break;
                    case "V3":
                        fase = 3;
                        break;
                    case "V4":
                        fase = 4;
                        break;
                    case "R1-Pendoamento":
                        fase = 5;
                        break;
                    case "R2-Grão Leitoso":
                        fase = 6;
                        break;
                    case "R3-Grão Pastoso":
                        fase = 7;
                        break;
                    case "R4-Grão Farináceo":
                        fase = 8;
                        break;
                    case "R5-Grão Farináceo - duro":
                        fase = 9;
                        break;
                    case "R6-Maturação Fisiológica":
                        fase = 10;
                        break;
                    default:
                        // For Milho an unrecognised phase maps to the last stage, 10, not to 0 as
                        // in the other crops.
                        fase = 10;
                }
                break;
            default:
                fase = 0;
        }

        return fase;
    }

    /**
     * Raw Comparator that orders Double values ascending by unboxing them. Any other type throws
     * ClassCastException. A NaN compares neither less nor greater, so it counts as equal to
     * everything.
     */
    class doubleComp implements Comparator
    {

        @Override
        public int compare(Object arg0, Object arg1)
        {

            Double o1 = (Double) arg0;
            Double o2 = (Double) arg1;
            if (o1 < o2)
                return -1;
            else if (o1 > o2)
                return 1;
            else
                return 0;

        }

    }

    /**
     * Get Jenks Natural Breaks Classification
     *
     * @param numberArr array of number
     * @param limit     amount of classification
     * @return set of classification
     */
    public static int[] getJenksBreaks(ArrayList numberArr, int limit)
    {
        int numArrLength = numberArr.size();
        int numLimit = limit;
        double[][] breakCount = new double[numArrLength + 1][numLimit + 1];
        double[][] errorMatrix = new double[numArrLength + 1][numLimit + 1];
        double dev = 0.0D;
        double sum = 0.0D;
        double sumSquare = 0.0D;
        double w = 0.0D;

        for (int l = 1; l <= numLimit; ++l)
        {
            // A single value forms a class with zero error for any class count, which seeds the
            // recurrence.
            breakCount[1][l] = 1.0D;
            errorMatrix[1][l] = 0.0D;

            for (int b = 2; b <= numArrLength; ++b)
            {
                // Other entries start at the maximum so that the first real candidate found always
                // replaces them.
                errorMatrix[b][l] = Double.MAX_VALUE;
            }
        }

        for (int l = 2; l <= numArrLength; ++l)
        {
            sum = 0.0D;
            sumSquare = 0.0D;
            w = 0.0D;

            for (int b = 1; b <= l; ++b)
            {
                // walk backwards from element l, growing the last class one value at a time
                int lowerClassLimit = l - b + 1;
                double val = (double) ((Double) numberArr.get(lowerClassLimit - 1));
                sumSquare += val * val;
                sum += val;
                w += 1.0D;
                // Sum of squared deviations from the class mean, computed from running sums. For
                // the values 1, 2 and 3, sum is 6, sumSquare is 14 and w is 3, so dev is 14 − 36/3
                // = 2.
                dev = sumSquare - sum * sum / w;
                int k = lowerClassLimit - 1;
                // k is the number of values left before the current last class. When it is 0 the
                // last class already covers everything, and there is no earlier split to extend.
                if (k != 0)
                {
                    for (int j = 2; j <= numLimit; ++j)
                    {
                        // With >=, a tie goes to the candidate examined later. That candidate has
                        // a smaller lowerClassLimit, so ties favour a longer last class.
                        if (errorMatrix[l][j] >= dev + errorMatrix[k][j - 1])
                        {
                            breakCount[l][j] = (double) (lowerClassLimit);
                            errorMatrix[l][j] = dev + errorMatrix[k][j - 1];
                        }
                    }
                }
            }

            // After the inner loop b has reached l, so dev covers all l values: the cost of
            // putting them in one class.
            breakCount[l][1] = 1.0D;
            errorMatrix[l][1] = dev;
        }

        int[] breaks = new int[numLimit];
        // The last element is always the index of the final value. With limit 1 the loop below
        // does not run, and that index is the whole result.
        breaks[numLimit - 1] = numberArr.size() - 1;

        for (int classIndex = numLimit; classIndex >= 2; classIndex -= 1)
        {
            System.out.println("rank = " + breakCount[numArrLength][classIndex]);
            // breakCount holds the 1-based first position of the last class. Subtracting 2 gives
            // the 0-based index of the last value in the class before it. For example, a class
            // starting at position 5 gives breakIndex 3.
            int breakIndex = (int) breakCount[numArrLength][classIndex] - 2;
            System.out.println("val = " + numberArr.get(breakIndex));
            breaks[classIndex - 2] = breakIndex;
            // Backtracks: the next pass looks at the best split of only the values before the
            // class just recorded.
            numArrLength = (int) breakCount[numArrLength][classIndex] - 1;
        }

        return breaks;
    }

    /**
     * Stores inputMap as one JSON object string under key in the default SharedPreferences,
     * replacing any earlier value. loadMap reads it back.
     */
    static void saveMap(Context context, String key, Map<String, Boolean> inputMap)
    {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pSharedPref != null)
        {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            // The removal is committed on its own first; the same editor then commits the new
            // string, so both writes happen synchronously on the calling thread.
            editor.remove(key).commit();
            editor.putString(key, jsonString);
            editor.commit();
        }
    }

    /**
     * Rebuilds the map written by saveMap. A missing key reads as "{}" and gives an empty map.
     * Malformed JSON is printed and also gives an empty map. Key order follows the JSON object's
     * iteration, not the saved order.
     */
    static Map<String, Boolean> loadMap(Context context, String key)
    {
        Map<String, Boolean> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try
        {
            if (pSharedPref != null)
            {
                String jsonString = pSharedPref.getString(key, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext())
                {
                    String objkey = keysItr.next();
                    // JSON true and false come back as Boolean and unbox here. A value of another
                    // type throws ClassCastException, which the catch prints, and the map keeps
                    // only the entries read before it.
                    boolean value = (boolean) jsonObject.get(objkey);
                    outputMap.put(objkey, value);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return outputMap;
    }
}
