/*
 * Stand-in for the XD application server API, which cannot be had here: a plain replacement that
 * keeps the server's data in one text file (see XDConnection) so that ExpressionRefresh runs for real.
 */
package com.i2.explore.xdapi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's data, read from the store file when the connection opens and written back by close().
 * Each line is '|'-separated:
 *   form|CLASS|FORM|PROPERTY...        a property is a label, or "Label>Key" for a pointer and its key
 *   expressions|CLASS|EXPRESSION...    the expressions of the class's objects
 *   object|CLASS|NAME|LABEL=VALUE...   an object (a record) and its columns
 *   evaluated|EXPRESSION|OBJECT        an evaluation, OBJECT empty where none was named
 * The first class named is the starting class.
 */
public class XDConnection {
    final File store;
    final List<String> classes = new ArrayList<>();
    final Map<String, String[]> forms = new LinkedHashMap<>();
    final Map<String, String[]> expressions = new LinkedHashMap<>();
    final List<XDObject> objects = new ArrayList<>();
    final List<String> evaluations = new ArrayList<>();

    XDConnection(File store) throws XDException {
        this.store = store;
        try {
            for (String line : Files.readAllLines(store.toPath())) {
                String[] f = line.split("\\|", -1);
                if (line.isBlank())
                    continue;
                if (f.length < 3)
                    throw new XDException("bad line in " + store + ": " + line);
                if (!f[0].equals("evaluated") && !classes.contains(f[1]))
                    classes.add(f[1]);
                if (f[0].equals("form")) {
                    forms.put(f[1] + "|" + f[2], Arrays.copyOfRange(f, 3, f.length));
                } else if (f[0].equals("expressions")) {
                    expressions.put(f[1], Arrays.copyOfRange(f, 2, f.length));
                } else if (f[0].equals("object")) {
                    XDObject object = new XDObject(this, f[1], f[2]);
                    for (int i = 3; i < f.length; i++) {
                        int eq = f[i].indexOf('=');
                        object.columns.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                    }
                    objects.add(object);
                } else if (f[0].equals("evaluated")) {
                    evaluations.add(f[1] + "|" + f[2]);
                } else {
                    throw new XDException("bad line in " + store + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new XDException(e.toString());
        }
    }

    public XDClass getStartingXDClass() throws XDException {
        if (classes.isEmpty())
            throw new XDException("the store " + store + " holds no class");
        return new XDClass(this, classes.get(0));
    }

    public XDClass getXDClassByName(String name) throws XDException {
        if (!classes.contains(name))
            throw new XDException("no class " + name);
        return new XDClass(this, name);
    }

    public XDObject getXDObject(String name) throws XDException {
        for (XDObject object : objects)
            if (object.name.equals(name))
                return object;
        throw new XDException("no object " + name);
    }

    /** Evaluates the expression on no object. */
    public void evaluateExpression(String name) {
        evaluations.add(name + "|");
    }

    /** Writes the store back. */
    public void close() throws XDException {
        List<String> lines = new ArrayList<>();
        forms.forEach((key, properties) -> lines.add(String.join("|", "form", key, String.join("|", properties))));
        expressions.forEach((name, list) -> lines.add(String.join("|", "expressions", name, String.join("|", list))));
        for (XDObject object : objects) {
            StringBuilder line = new StringBuilder("object|" + object.className + "|" + object.name);
            object.columns.forEach((label, value) -> line.append('|').append(label).append('=').append(value));
            lines.add(line.toString());
        }
        for (String evaluation : evaluations)
            lines.add("evaluated|" + evaluation);
        try {
            Files.write(store.toPath(), lines);
        } catch (IOException e) {
            throw new XDException(e.toString());
        }
    }
}
