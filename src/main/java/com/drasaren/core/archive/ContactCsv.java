package com.drasaren.core.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import ezvcard.VCard;
import ezvcard.property.StructuredName;

/**
 * Reads a contact CSV export whose first row names the columns. A column is recognised by its
 * header, ignoring case, spaces and punctuation, so "E-mail Address", "Email" and "E-mail 2
 * Address" are all e-mail columns; a column of no known kind is left out.
 */
final class ContactCsv {

    /** What the rows gave: one card per row, and whether a left-out column held a value. */
    record Contents(List<VCard> cards, boolean extraColumns) {
    }

    /** ignored: the labels of other columns, which add nothing a card would lose. */
    private enum Role { name, first, last, email, phone, organization, note, ignored }

    /** Tried in this order against the header with everything but letters and digits removed. */
    private static final Map<Role, Pattern> headers = new LinkedHashMap<>();

    static {
        headers.put(Role.name, Pattern.compile("(full|display|formatted)?name"));
        headers.put(Role.first, Pattern.compile("(first|given)name"));
        headers.put(Role.last, Pattern.compile("(last|family|sur)name"));
        headers.put(Role.email, Pattern.compile("(home|work|business|other|primary)?e?mail\\d*(address|value)?"));
        headers.put(Role.phone, Pattern.compile(
                "(home|work|business|mobile|cell|other|primary|main)?(phone|mobile|telephone|tel|cell)\\d*(number|value)?"));
        headers.put(Role.organization, Pattern.compile("(organi[sz]ation|company|org)\\d*(name)?"));
        headers.put(Role.note, Pattern.compile("notes?"));
        headers.put(Role.ignored, Pattern.compile("(e?mail|phone|organi[sz]ation)\\d*(type|label)|groupmembership"));
    }

    private ContactCsv() {
    }

    /** The rows of text as cards; a file without any name, e-mail or phone column gives none. */
    static Contents read(String text) throws IOException {
        // Exports made by a spreadsheet in some countries separate the fields with semicolons.
        int lineEnd = text.indexOf('\n');
        String firstLine = lineEnd < 0 ? text : text.substring(0, lineEnd);
        char delimiter = count(firstLine, ';') > count(firstLine, ',') ? ';' : ',';
        CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimiter)
                .setIgnoreSurroundingSpaces(true).setIgnoreEmptyLines(true).get();
        List<VCard> cards = new ArrayList<>();
        boolean extra = false;
        try (CSVParser parser = CSVParser.parse(text, format)) {
            Iterator<CSVRecord> rows = parser.iterator();
            if (!rows.hasNext()) {
                return new Contents(cards, false);
            }
            List<Role> roles = new ArrayList<>();
            rows.next().forEach(header -> roles.add(roleOf(header)));
            if (!roles.contains(Role.name) && !roles.contains(Role.first) && !roles.contains(Role.last)
                    && !roles.contains(Role.email) && !roles.contains(Role.phone)) {
                return new Contents(cards, false);
            }
            while (rows.hasNext()) {
                CSVRecord row = rows.next();
                for (int i = roles.size(); i < row.size(); i++) {
                    extra |= !row.get(i).isBlank();
                }
                cards.add(card(row, roles));
                for (int i = 0; i < Math.min(roles.size(), row.size()); i++) {
                    extra |= roles.get(i) == null && !row.get(i).isBlank();
                }
            }
        }
        return new Contents(cards, extra);
    }

    private static VCard card(CSVRecord row, List<Role> roles) {
        VCard card = new VCard();
        String full = "";
        String first = "";
        String last = "";
        for (int i = 0; i < Math.min(roles.size(), row.size()); i++) {
            String value = row.get(i).trim();
            if (value.isEmpty() || roles.get(i) == null || roles.get(i) == Role.ignored) {
                continue;
            }
            switch (roles.get(i)) {
                case name -> full = full.isEmpty() ? value : full;
                case first -> first = first.isEmpty() ? value : first;
                case last -> last = last.isEmpty() ? value : last;
                case email -> card.addEmail(value);
                case phone -> card.addTelephoneNumber(value);
                case organization -> {
                    if (card.getOrganization() == null) {
                        card.setOrganization(value);
                    }
                }
                case note -> card.addNote(value);
            }
        }
        if (!first.isEmpty() || !last.isEmpty()) {
            StructuredName name = new StructuredName();
            name.setGiven(first.isEmpty() ? null : first);
            name.setFamily(last.isEmpty() ? null : last);
            card.setStructuredName(name);
        }
        String shown = full.isEmpty() ? (first + " " + last).trim() : full;
        if (!shown.isEmpty()) {
            card.setFormattedName(shown);
        }
        return card;
    }

    private static Role roleOf(String header) {
        String plain = header.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
        for (Map.Entry<Role, Pattern> entry : headers.entrySet()) {
            if (entry.getValue().matcher(plain).matches()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static int count(String text, char wanted) {
        return (int) text.chars().filter(c -> c == wanted).count();
    }
}
