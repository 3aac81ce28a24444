package com.evmero.agcampo;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.evmero.pojo.GeoFeatureCollection;
import com.evmero.pojo.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A producer and a field made through the app's own code, their outline, and the stored documents of a type. */
class Farm {

    /** Centre and half side of field "Talhao A" (producer "Ana"), a square near Londrina. */
    static final double LAT = -23.3100, LNG = -51.1600, D = 0.0016;

    /** Producer nome (CPF cpf) and its field descricao, the rectangle w, s, e, n (degrees); returns the field document. */
    static Document field(String nome, String cpf, String descricao, double w, double s, double e, double n) throws Exception {
        ProdutoresAdapter.createProdutor(nome, cpf, Host.app());
        TalhoesAdapter.createTalhao(descricao, new HashMap<>(docs("cliente").get(0).getProperties()),
                new GeoFeatureCollection(polygon(w, s, e, n)), Host.app());
        return docs("contorno").get(0);
    }

    /** Producer "Ana" and her field "Talhao A", ±D around (LAT, LNG). */
    static Document ana() throws Exception {
        return field("Ana", "111.444.777-35", "Talhao A", LNG - D, LAT - D, LNG + D, LAT + D);
    }

    /** Producer "João" and his field "Talhão 1", about 200 m a side around (-23.5, -51.0). */
    static Document joao() throws Exception {
        return field("João", "52998224725", "Talhão 1", -51.0009, -23.5009, -50.9991, -23.4991);
    }

    /** The rectangle w, s, e, n as a polygon, its ring {lon, lat} from the south-west corner round to it. */
    static Polygon polygon(double w, double s, double e, double n) {
        ArrayList<Float[]> ring = new ArrayList<>();
        for (double[] p : new double[][]{{w, s}, {e, s}, {e, n}, {w, n}, {w, s}}) ring.add(new Float[]{(float) p[0], (float) p[1]});
        return new Polygon(new ArrayList<>(Arrays.asList(ring)));
    }

    /** The stored documents of a type. */
    static List<Document> docs(String type) throws Exception {
        List<Document> out = new ArrayList<>();
        for (QueryRow row : ((Application) Host.app()).getDatabase().createAllDocumentsQuery().run()) {
            if (type.equals(row.getDocument().getProperty("type"))) out.add(row.getDocument());
        }
        return out;
    }
}
