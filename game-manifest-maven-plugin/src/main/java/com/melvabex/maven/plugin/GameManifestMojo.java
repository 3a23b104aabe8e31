package com.melvabex.maven.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.DirectoryScanner;
import org.codehaus.plexus.util.IOUtil;

/**
 * Goal which creates a game manifest file
 *
 */
@Mojo(name = "manifest")
public class GameManifestMojo extends AbstractMojo {
    /**
     * Location to save manifest to
     */
    @Parameter(property = "manifest.manifestFile", defaultValue = "${project.build.directory}/manifest.xml", required = true)
    private File manifestFile;

    /**
     * Type of manifest to create
     */
    @Parameter(property = "manifest.type", required = true)
    private String type;

    /**
     * Line separator style that should be set before creating and writing the
     * XML output: unix: \n windows: \r\n system: system default
     */
    @Parameter(property = "manifest.style", defaultValue = "system")
    private String style;

    /**
     * Maven project object
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    /**
     * Custom filesets defined in pom.xml to include in manifests
     */
    @Parameter(property = "manifest.fileSets", required = true)
    private FileSet[] fileSets;

    /**
     * Substitute a language token preceding the extension with ${lang},
     * preserving the extension
     */
    @Parameter(property = "manifest.tokenizeLang", defaultValue = "false")
    private Boolean tokenizeLang;

    /**
     * Language tokens to substitute
     */
    @Parameter(property = "manifest.langTokens", defaultValue = "(ca|cn|cz|da|de|el|en|es|fr|he|hu|it|ja|ko|nl|no|pl|pt|ro|ru|sk|sv|tr|tw)")
    private String langTokens;

    /**
     * Whether to use relative paths
     */
    @Parameter(property = "manifest.useRelativePaths", defaultValue = "true")
    private Boolean useRelativePaths;

    /**
     * Whether to print a time stamp
     */
    @Parameter(property = "manifest.addDate", defaultValue = "false")
    private Boolean addDate;

    /**
     * Format for date printing
     */
    @Parameter(property = "manifest.dateFormat", defaultValue = "d-MM-yyyy_HH:mm:ss")
    private String dateFormat;

    /**
     * Line separator of the chosen style, written at the end of every line
     */
    private String lineSeparator = System.lineSeparator();

    /**
     * Create a manifest XML file of resources.
     */
    public void execute() throws MojoExecutionException {
        Log log = getLog();

        // manifest files
        log.info("creating manifest file '" + manifestFile.getAbsolutePath()
                + "'");
        BufferedWriter writer = null;

        // set line separators according to plugin parameters
        if (style.equals("unix")) {
            // Every line is ended with this separator: BufferedWriter.newLine() would write the one
            // fixed when the JVM started. Any other style keeps the system default.
            lineSeparator = "\n";
            log.debug("line.separator set to unix style");
        } else if (style.equals("windows")) {
            lineSeparator = "\r\n";
            log.debug("line.separator set to windows style");
        }

        // get writer for manifest file
        try {
            // This creates any missing parent directories. If that fails, the failure shows up as
            // an IOException from FileWriter.
            manifestFile.getParentFile().mkdirs();
            writer = new BufferedWriter(new FileWriter(manifestFile));
        } catch (IOException e) {
            throw new MojoExecutionException("could not create manifest file '"
                    + manifestFile + "'", e);
        }

        // content
        try {
            // preamble
            writer.write("<manifest type=\"" + type + "\"");
            if (addDate) {
                Date today = new Date();
                // An invalid dateFormat pattern throws IllegalArgumentException, which the catch
                // below turns into a MojoExecutionException.
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                writer.write(" date=\"" + formatter.format(today) + "\"");
            }
            writer.write(">");
            writer.write(lineSeparator);
        } catch (Exception e) {
            IOUtil.close(writer);
            throw new MojoExecutionException(
                    "io error while writing to manifest file", e);
        }

        // make sure we catch any duplicates
        Set<String> files = new HashSet<String>(100);

        // scan fileset
        files = scan(fileSets, files);

        // write to file
        writeFileset(files, writer);

        // postamble
        try {
            writer.write("</manifest>");
            writer.write(lineSeparator);
        } catch (Exception e) {
            IOUtil.close(writer);
            throw new MojoExecutionException(
                    "io error while writing to manifest file", e);
        }

        // close files
        IOUtil.close(writer);
    }

    /**
     * Scan a set of filesets & append their contents to a set.
     *
     * @param roots
     * @param files
     * @return Set of file names
     * @throws MojoExecutionException
     */
    private Set<String> scan(FileSet[] roots, Set<String> files)
            throws MojoExecutionException {
        // All filesets add to one shared set, so a file found by several filesets is listed once.
        for (FileSet root : roots) {
            files = scan(root, files);
        }
        return files;
    }

    /**
     * Scan fileset & append contents to a set.
     *
     * @param fileset
     * @param files
     * @return Set of fileset names
     * @throws MojoExecutionException
     */
    private Set<String> scan(FileSet fileset, Set<String> files)
            throws MojoExecutionException {
        Log log = getLog();

        // scan directory
        File root = new File(fileset.getDirectory());
        // A fileset whose directory does not exist contributes nothing and does not fail the
        // build.
        if (!root.exists()) {
            return files;
        }
        log.info("scanning directory '" + root + "'");

        // create file list
        DirectoryScanner directoryScanner = new DirectoryScanner();
        Iterator<String> includesIter = fileset.getIncludes().iterator();
        Iterator<String> excludesIter = fileset.getExcludes().iterator();
        int count = 0;
        String[] strIncludes;
        // "**" matches every file in the directory and all of its subdirectories.
        if (fileset.getIncludes().size() == 0) {
            // asterisk include pattern if no files were specified
            strIncludes = new String[] { "**" };
        } else {
            strIncludes = new String[fileset.getIncludes().size()];
            while (includesIter.hasNext()) {
                strIncludes[count++] = includesIter.next();
            }
        }
        String[] strExcludes = new String[fileset.getExcludes().size()];
        count = 0;
        while (excludesIter.hasNext()) {
            strExcludes[count++] = excludesIter.next();
        }

        // configure and run the scanner
        directoryScanner.setIncludes(strIncludes);
        directoryScanner.setExcludes(strExcludes);
        // The scanner's default excludes are added on top of the configured ones, so those files
        // are skipped even when the includes match them.
        directoryScanner.addDefaultExcludes();
        directoryScanner.setBasedir(root);
        directoryScanner.scan();

        // add values
        for (String fileName : directoryScanner.getIncludedFiles()) {

            // use relative or absolute paths depending on plugin parameters
            if (!useRelativePaths) {
                // The scanner returns paths relative to the fileset directory, so they are
                // resolved against root to get absolute paths.
                File file = new File(root, fileName);
                fileName = file.getAbsolutePath();
            }

            // convert path separators according to plugin parameters
            if (style.equals("unix")) {
                log.debug("setting separators to unix style");
                // Separators are converted after any absolute path is built, so the whole path
                // follows the style. Any style value other than unix or windows falls back to the
                // system separator.
                fileName = FilenameUtils.separatorsToUnix(fileName);
            } else if (style.equals("windows")) {
                log.debug("setting separators to windows style");
                fileName = FilenameUtils.separatorsToWindows(fileName);
            } else {
                log.debug("setting separators to system style");
                fileName = FilenameUtils.separatorsToSystem(fileName);
            }
            
            // Substitute the language token preceding the file extension with
            // ${lang}, so e.g. 'MyApp_fr.properties' becomes
            // 'MyApp_${lang}.properties' in the manifest.
            if (tokenizeLang) {
                // langTokens is inserted into the pattern unescaped, so it is read as a regex. The
                // replacement takes the extension from group 2, so langTokens must hold exactly
                // one capturing group, e.g. "(fr|de)". The $ anchor limits the match to a token
                // directly before the last extension, and "\\$" writes a literal dollar sign.
                String tokenRegExpression = "_" + langTokens + "\\.([^\\.]+)$";
                fileName = fileName.replaceFirst(tokenRegExpression, "_\\${lang}.$2");
            }

            // add new file
            log.info("- adding fileName " + fileName + " to manifest");
            // The set removes duplicates only after path and token rewriting. For example,
            // MyApp_fr.properties and MyApp_de.properties become one entry. HashSet iteration
            // order is unspecified, so the manifest order can change between runs.
            files.add(fileName);
        }

        // return the collected set
        return files;
    }

    /**
     * Write fileset contents to the manifest XML file as file elements.
     *
     * @param files
     * @param writer
     * @throws MojoExecutionException
     */
    private void writeFileset(Set<String> files, BufferedWriter writer)
            throws MojoExecutionException {
        for (String fileName : files) {
            try {
                // Each entry goes on its own tab-indented line, ended with the separator set at
                // the start of execute.
                writer.write("\t<file>" + fileName + "</file>");
                writer.write(lineSeparator);
            } catch (Exception e) {
                IOUtil.close(writer);
                throw new MojoExecutionException(
                        "io error while writing to manifest file", e);
            }
        }
    }
}
