/*
 * Stand-in for the Places SDK's PlacesClient over the small list of public places below.
 * Autocomplete keeps the places of the requested countries whose name and address contain every
 * word of the query (accents and case ignored); with a location bias, places inside the box come
 * first, then the nearest to its centre. fetchPlace finds a place by id; an unknown id fails.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PlacesClient {
    /** id | name | address | country | latitude | longitude */
    private static final String[] PLACES = {
            "sp-masp|MASP - Museu de Arte de São Paulo|Av. Paulista, 1578 - Bela Vista, São Paulo - SP|BR|-23.5614|-46.6559",
            "sp-ibirapuera|Parque Ibirapuera|Av. Pedro Álvares Cabral - Vila Mariana, São Paulo - SP|BR|-23.5874|-46.6576",
            "sp-luz|Estação da Luz|Praça da Luz, 1 - Luz, São Paulo - SP|BR|-23.5349|-46.6353",
            "sp-mercado|Mercado Municipal de São Paulo|Rua da Cantareira, 306 - Centro, São Paulo - SP|BR|-23.5417|-46.6293",
            "sp-congonhas|Aeroporto de Congonhas|Av. Washington Luís - Vila Congonhas, São Paulo - SP|BR|-23.6273|-46.6566",
            "santos-aquario|Aquário Municipal de Santos|Av. Bartolomeu de Gusmão - Ponta da Praia, Santos - SP|BR|-23.9856|-46.3086",
            "rj-central|Estação Central do Brasil|Praça Cristiano Ottoni - Centro, Rio de Janeiro - RJ|BR|-22.9036|-43.1917",
            "rj-santos-dumont|Aeroporto Santos Dumont|Praça Senador Salgado Filho - Centro, Rio de Janeiro - RJ|BR|-22.9105|-43.1631",
            "bh-mercado|Mercado Central de Belo Horizonte|Av. Augusto de Lima, 744 - Centro, Belo Horizonte - MG|BR|-19.9228|-43.9436",
            "cwb-jardim|Jardim Botânico de Curitiba|Rua Engenheiro Ostoja Roguski - Jardim Botânico, Curitiba - PR|BR|-25.4431|-49.2390",
            "bsb-rodoviaria|Rodoviária do Plano Piloto|Eixo Monumental - Asa Norte, Brasília - DF|BR|-15.7939|-47.8828",
            "bue-mercado|Mercado Central de Buenos Aires|Autopista Ricchieri - Tapiales, Buenos Aires|AR|-34.7092|-58.5115",
    };

    /**
     * Searches only the fixed list above; the real client sends each query to the Places service.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest r) {
        List<String[]> found = new ArrayList<>();
        for (String line : PLACES) {
            String[] p = line.split("\\|");
            boolean match = r.countries.isEmpty() || r.countries.contains(p[3]);
            for (String word : plain(r.query).trim().split("\\s+")) match &= plain(p[1] + " " + p[2]).contains(word);
            if (match) found.add(p);
        }
        if (r.bias != null) {
            LatLng sw = r.bias.southwest, ne = r.bias.northeast;
            double lat = (sw.latitude + ne.latitude) / 2, lng = (sw.longitude + ne.longitude) / 2;
            found.sort(Comparator.comparingDouble((String[] p) -> {
                double pLat = Double.parseDouble(p[4]), pLng = Double.parseDouble(p[5]);
                boolean inside = pLat >= sw.latitude && pLat <= ne.latitude && pLng >= sw.longitude && pLng <= ne.longitude;
                return (inside ? 0 : 1000) + Math.hypot(pLat - lat, (pLng - lng) * Math.cos(Math.toRadians(lat)));
            }));
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (String[] p : found) predictions.add(new AutocompletePrediction(p[0], p[1], p[2]));
        return Task.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest r) {
        for (String line : PLACES) {
            String[] p = line.split("\\|");
            if (p[0].equals(r.placeId)) return Task.forResult(new FetchPlaceResponse(new Place(p[1], p[2],
                    new LatLng(Double.parseDouble(p[4]), Double.parseDouble(p[5])), r.fields)));
        }
        // Fails with IllegalArgumentException; the real client's failures arrive as ApiException
        // with a status code.
        return Task.forException(new IllegalArgumentException("Local não encontrado: " + r.placeId));
    }

    /** Lower case without accents, so "sao paulo" matches "São Paulo". */
    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
