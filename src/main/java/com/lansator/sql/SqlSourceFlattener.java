/*
 * Reads SQL source files named on the command line and writes a flattened copy beside each one. In
 * the copy, comments are removed, whitespace runs are collapsed and each top-level statement sits
 * on its own line. main parses the flags into a map and rejects the run if the sources or a known
 * database model are absent. It then resolves every path to an existing regular file before any
 * output is written. The flattening pass carries a block-comment flag and a BEGIN/END nesting
 * depth from line to line within one file, so a semicolon ends an output line only at depth zero.
 */
package com.lansator.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Makes formatting of specified sql sources files as one ligne for every sql statement.
 */
public class SqlSourceFlattener {

    /**
     * Keywords that open and close a procedural block for one database model; they are matched
     * case-insensitively, and BLOCK_END includes its semicolon.
     */
    private static class DataBaseCommands {
        String BLOCK_START;
        String BLOCK_END;
    }

    /**
     * Maps the value given after -db to its keywords; only "oracle" is registered, so any other
     * name yields null and the model is reported as missing.
     */
    private static final Map<String, DataBaseCommands> dataBaseCommandsMap = new HashMap<>();
    private static final DataBaseCommands COMMANDS_ORACLE = new DataBaseCommands();

    private static final String SQL_SOURCES_ARG = "-sources";
    private static final String DATABASE_MODEL_ARG = "-db";
    private static final String ESCAPE_BLOCK_SEMICOLON = "-sem";
    private static final String HELP = "-help";

    static {
        COMMANDS_ORACLE.BLOCK_START = "BEGIN";
        COMMANDS_ORACLE.BLOCK_END = "END;";
        dataBaseCommandsMap.put("oracle", COMMANDS_ORACLE);
    }

    /**
     * %1$, %2$ and %3$ refer to the three flag constants in order, and %-8s pads each one to eight
     * characters.
     */
    private static final String HELP_DESCRIPTION = String.format("Usage: java SqlSourceFlattener %1$s <source1>[,<source2>,<source3>...] %2$s <model>" +
            System.lineSeparator() +
            "where: " + System.lineSeparator() +
            "   %1$-8s \t\t\tcomma separated list of sql source files paths " + System.lineSeparator() +
            "   %2$-8s \t\t\tdatabase model " + System.lineSeparator() +
            "optional arguments: " + System.lineSeparator() +
            "   %3$-8s \t\t\tsemicolons are doubled at every block ending like 'END;;' " + System.lineSeparator() +
            "   \t\t\t\t\t\t(useful with hibernate, because he will cut semicolons) " + System.lineSeparator(),
            SQL_SOURCES_ARG, DATABASE_MODEL_ARG, ESCAPE_BLOCK_SEMICOLON);

    public static void main(String[] args) {

        if (args.length > 0 && args[0].equals(HELP)) {
            System.out.println(HELP_DESCRIPTION);
            return;
        }

        Map<String, Object> argsMap = new HashMap<>();
        // Seeding the required keys with null lets the check below report any flag that was not
        // given; the escape flag starts as false, so it can never count as missing.
        argsMap.put(SQL_SOURCES_ARG, null);
        argsMap.put(DATABASE_MODEL_ARG, null);
        argsMap.put(ESCAPE_BLOCK_SEMICOLON, false);

        // Args parsing
        for (int i = 0; i < args.length; i++) {
            // The -sources and -db flags take the next argument as their value, and i is advanced
            // past it; given last, with no value, they stay missing.
            switch (args[i]) {
                case SQL_SOURCES_ARG:
                    // "a.sql,b.sql" gives two paths; nothing is trimmed, so a space after a comma
                    // stays part of the next path.
                    String[] sqlSourcesPaths = i + 1 < args.length ? args[i + 1].split(",") : null;
                    argsMap.put(SQL_SOURCES_ARG, sqlSourcesPaths);
                    i = i + 1;
                    break;
                case DATABASE_MODEL_ARG:
                    argsMap.put(DATABASE_MODEL_ARG, i + 1 < args.length ? dataBaseCommandsMap.get(args[i + 1]) : null);
                    i = i + 1;
                    break;
                case ESCAPE_BLOCK_SEMICOLON:
                    argsMap.put(ESCAPE_BLOCK_SEMICOLON, true);
                    break;
                // Unrecognised arguments are ignored.
                default:
                    break;
            }
        }

        // Check arguments
        List<String> missingArgs = argsMap.entrySet().stream()
                .filter(entry -> entry.getValue() == null)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if (!missingArgs.isEmpty()) {
            // The list of missing flags follows HashMap iteration order, not the order of the
            // command line.
            String errMsg = String.format("Required arguments %s is not specified. Run %s to see usage info.", missingArgs, HELP);
            throw new IllegalArgumentException(errMsg);
        }

        // Application work
        List<File> sqlSourcesFiles = getSqlSourcesFiles((String[]) argsMap.get(SQL_SOURCES_ARG));
        createFlatSqlSourcesFiles(sqlSourcesFiles, (DataBaseCommands) argsMap.get(DATABASE_MODEL_ARG), (Boolean) argsMap.get(ESCAPE_BLOCK_SEMICOLON));
    }

    private static List<File> getSqlSourcesFiles(String[] filesPaths) {
        // Every path is checked before flattening starts, so one bad path stops the run before any
        // output file is written.
        return Stream.of(filesPaths).map(SqlSourceFlattener::getFile).collect(Collectors.toList());
    }

    private static File getFile(String filePath) {
        // A path that does not exist, or that exists but is not a regular file such as a
        // directory, ends the run with a RuntimeException naming the path.
        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            String errMsg = String.format("Could not find sql source file with path %s", filePath);
            throw new RuntimeException(errMsg);
        }

        if (!Files.isRegularFile(path)) {
            String errMsg = String.format("Specified path %s is not a file.", filePath);
            throw new RuntimeException(errMsg);
        }
        return path.toFile();
    }

    /**
     * Files are processed one after another; an IOException in one file stops the run, and files
     * already handled keep their output.
     */
    private static void createFlatSqlSourcesFiles(List<File> splittedSqlSourceFiles, DataBaseCommands commands, boolean escapeSemicolons) {
        splittedSqlSourceFiles.stream()
                .forEach(splittedSqlSourceFile -> {
                    try (BufferedReader br = new BufferedReader(new FileReader(splittedSqlSourceFile))) {

                        StringBuilder sb = new StringBuilder();
                        // The header line is written with the -- marker, so it is itself an SQL
                        // line comment.
                        sb.append("-- This file is generated by ").
                                append(SqlSourceFlattener.class.getName()).
                                append(" class.").
                                append(System.lineSeparator());

                        String line;
                        // Both values persist across lines, so a block comment or BEGIN/END block
                        // may span many lines; both start fresh for each file.
                        boolean isCommentBlock = false;
                        int codeBlockLevel = 0;
                        while ((line = br.readLine()) != null) {
                            // Only truly empty lines are skipped; a line of spaces goes through
                            // the loop and leaves at most one whitespace character.
                            if (line.isEmpty()) continue;
                            for (int i = 0; i < line.length(); i++) {

                                // line comment outside a block comment: rest of the line is dropped,
                                // and a space keeps the code before it apart from the next line
                                if (!isCommentBlock && i < line.length() - 1 && line.charAt(i) == '-' && line.charAt(i + 1) == '-') {
                                    // For "x-- note" the output is "x " so x does not join the
                                    // next line's first token; after whitespace or ';' a separator
                                    // was already written.
                                    if (i > 0 && !Character.isWhitespace(line.charAt(i - 1)) && line.charAt(i - 1) != ';') sb.append(' ');
                                    break;
                                } else if (i < line.length() - 1 && line.charAt(i) == '/' && line.charAt(i + 1) == '*') {
                                    // The '/' is not appended because the block-comment check just
                                    // below skips it.
                                    isCommentBlock = true;
                                } else if (i > 0 && line.charAt(i - 1) == '*' && line.charAt(i) == '/') {
                                    // The '*' was already skipped inside the comment, and continue
                                    // drops the closing '/'.
                                    isCommentBlock = false;
                                    continue;
                                }

                                if (isCommentBlock) continue;
                                //collapses consecutive whitespace into one
                                if (i < line.length() - 1 && Character.isWhitespace(line.charAt(i)) && Character.isWhitespace(line.charAt(i + 1))) {
                                    continue;
                                }

                                sb.append(line.charAt(i));
                                // The start test fires at the first letter of BEGIN, while the end
                                // test fires at the final ';' of END;, comparing from i minus 3.
                                // With -sem the output then reads "END;;".
                                if (i <= line.length() - commands.BLOCK_START.length() && checkBlockWord(line, i, commands.BLOCK_START)) {
                                    codeBlockLevel++;
                                } else if (i >= commands.BLOCK_END.length() - 1 && checkBlockWord(line, i - commands.BLOCK_END.length() + 1, commands.BLOCK_END)) {
                                    codeBlockLevel--;
                                    if (escapeSemicolons) {
                                        sb.append(';');
                                    }
                                }

                                // The ';' closing END; also arrives here, so a block that returns
                                // to depth zero is followed by a newline, while semicolons inside
                                // the block become a space.
                                if (line.charAt(i) == ';') {
                                    if (codeBlockLevel == 0) {
                                        sb.append(System.lineSeparator());
                                    } else {
                                        sb.append(' ');
                                    }
                                } else if (i == line.length() - 1 && !Character.isWhitespace(line.charAt(line.length() - 1))) {
                                    sb.append(' ');
                                }
                            }
                        }
                        writeNewFile(splittedSqlSourceFile, sb.toString(), "_flat");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * Callers keep curIndex plus the word length within the line, so charAt cannot go past the
     * end; letters are compared after lowering their case.
     */
    private static boolean checkBlockWord(String line, int curIndex, String word) {
        assert !line.isEmpty();
        assert !word.isEmpty();

        for (int wordIndex = 0; wordIndex < word.length(); wordIndex++) {
            if (Character.toLowerCase(line.charAt(curIndex + wordIndex)) != Character.toLowerCase(word.charAt(wordIndex))) {
                return false;
            }
        }
        return true;
    }

    private static void writeNewFile(File oldFile, String content, String suffix) throws IOException {
        String filePlainName = getPlainName(oldFile.getName());
        String fileExtension = getExtension(oldFile.getName());

        Path oldFilePath = oldFile.toPath();
        // For example, "a.sql" becomes "a_flat.sql" in the same directory, and "a" becomes "a_flat".
        Path newFilePath = oldFilePath.resolveSibling(filePlainName + suffix + (fileExtension.isEmpty() ? "" : '.' + fileExtension));

        // getBytes() uses the platform default charset, and Files.write with no options creates
        // the file or truncates an existing one.
        Files.write(newFilePath, content.getBytes());
    }

    private static String getPlainName(String fileName) {
        assert fileName != null;
        // Only the last dot counts, so "a.b.sql" gives "a.b", and ".sql" gives an empty name.
        int lastDot = fileName.lastIndexOf('.');

        if (lastDot == -1) {
            return fileName;
        } else {
            return fileName.substring(0, lastDot);
        }
    }

    private static String getExtension(String fileName) {
        assert fileName != null;
        // "a.b.sql" gives "sql", and a name ending in a dot gives an empty extension, which
        // writeNewFile treats as no extension.
        int lastDot = fileName.lastIndexOf('.');

        if (lastDot == -1) {
            return "";
        } else {
            return fileName.substring(lastDot + 1, fileName.length());
        }
    }

}
