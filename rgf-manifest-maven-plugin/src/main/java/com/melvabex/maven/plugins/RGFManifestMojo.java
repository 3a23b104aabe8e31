/*
 * Scans the file sets configured for several manifest types and writes one XML manifest into the
 * build output directory. execute builds a root "manifest" element stamped with type "master" and
 * the current time, then calls manifestFileSet once per configured type. manifestFileSet runs a
 * directory scan for each FileSet and passes the relative paths to the generic, preload or sound
 * processor chosen for that type. Every processor runs paths through preprocessPath, so language
 * variants collapse into one ${lang} entry. The tree is then written to targetFileName in
 * ISO-8859-1 with four-space indent.
 */
package com.melvabex.maven.plugins;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Serializer;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.DirectoryScanner;
import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.StringUtils;

/**
 * This plugin generates a manifest.xml file listing the configured file sets of the project.
 */
@Mojo(name="manifest")
public class RGFManifestMojo extends AbstractMojo {
    /**
     * Created with mkdirs at the start of execute if it does not exist, so the manifest can be
     * written on a clean build.
     */
    @Parameter(property="manifest.outputDirectory", defaultValue="${project.build.directory}/${project.build.finalName}", required = true)
    private File outputDirectory;
    
    @Parameter(property="manifest.targetFileName", defaultValue="manifest.xml", required = true)
    private String targetFileName;
    
    /**
     * Each FileSet array below may be null or empty; either case leaves its child manifest element
     * out of the output.
     */
    @Parameter(property="manifest.frameworkFileSets")
    private FileSet[] frameworkFileSets;
    
    @Parameter(property="manifest.preloadFileSets")
    private FileSet[] preloadFileSets;
    
    @Parameter(property="manifest.postloadFileSets")
    private FileSet[] postloadFileSets;
    
    @Parameter(property="manifest.libFileSets")
    private FileSet[] libFileSets;
    
    @Parameter(property="manifest.cssFileSets")
    private FileSet[] cssFileSets;
    
    @Parameter(property="manifest.javascriptFileSets")
    private FileSet[] javascriptFileSets;
    
    @Parameter(property="manifest.soundFileSets")
    private FileSet[] soundFileSets;
    
    @Parameter(property="manifest.fontFileSets")
    private FileSet[] fontFileSets;
    
    @Parameter(property="manifest.splashFileSets")
    private FileSet[] splashFileSets;
    
    /**
     * Selects how manifestFileSet treats scanned paths: GENERIC only lists files, while PRELOAD
     * and SOUND also fill an implements attribute.
     */
    private enum Processor {GENERIC, PRELOAD, SOUND};
    
    /**
     * Alternation used as capture group 1 in preprocessPath's pattern; a file name ends in an
     * underscore, one of these tokens, then its extension.
     */
    private String langTokens = "(ca|cn|cz|da|de|el|en|es|fr|he|hu|it|ja|ko|nl|no|pl|pt|ro|ru|sk|sv|tr|tw)";
    
    public void execute() throws MojoExecutionException {
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        
        FileOutputStream fos = null;
        try {
            // Day without zero padding, two-digit month, four-digit year, then a 24-hour time;
            // formatted in the default time zone.
            String dateFormat = "d-MM-yyyy_HH:mm:ss";
            Date today = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            String date = formatter.format(today);

            Element response = new Element("manifest");
            response.addAttribute(new Attribute("type", "master"));
            response.addAttribute(new Attribute("date", date));
            
            // Children are appended in the fixed order of these checks, whatever the order of
            // configuration.
            if (frameworkFileSets != null && frameworkFileSets.length > 0) {
                response.appendChild(manifestFileSet(frameworkFileSets, "framework", Processor.GENERIC));
            }
            
            if (preloadFileSets != null && preloadFileSets.length > 0) {
                response.appendChild(manifestFileSet(preloadFileSets, "preload", Processor.PRELOAD));
            }
            
            if (postloadFileSets != null && postloadFileSets.length > 0) {
                response.appendChild(manifestFileSet(postloadFileSets, "postload", Processor.GENERIC));
            }
            
            if (libFileSets != null && libFileSets.length > 0) {
                response.appendChild(manifestFileSet(libFileSets, "lib", Processor.GENERIC));
            }
            
            if (cssFileSets != null && cssFileSets.length > 0) {
                response.appendChild(manifestFileSet(cssFileSets, "css", Processor.GENERIC));
            }
            
            if (javascriptFileSets != null && javascriptFileSets.length > 0) {
                response.appendChild(manifestFileSet(javascriptFileSets, "javascript", Processor.GENERIC));
            }
            
            if (soundFileSets != null && soundFileSets.length > 0) {
                response.appendChild(manifestFileSet(soundFileSets, "sound", Processor.SOUND));
            }
            
            if (fontFileSets != null && fontFileSets.length > 0) {
                response.appendChild(manifestFileSet(fontFileSets, "fonts", Processor.GENERIC));
            }
            
            if (splashFileSets != null && splashFileSets.length > 0) {
                response.appendChild(manifestFileSet(splashFileSets, "splash", Processor.GENERIC));
            }
            
            // The output path is joined with a literal "/" and a name that may contain
            // subdirectories, which are not created here.
            fos = new FileOutputStream(new File(outputDirectory + "/" + targetFileName));
            // ISO-8859-1 is the declared encoding of the written file; the serializer handles
            // characters outside it.
            Serializer ser = new Serializer(fos, "ISO-8859-1");
            ser.setIndent(4);
        
            Document doc = new Document(response);
            ser.write(doc);
        } catch (Exception ex) {
            throw new MojoExecutionException(ex.getMessage());
        } finally {
            // Runs on both success and failure, so the stream opened above is released either way.
            IOUtil.close(fos);
        }
    }
    
    /**
     * Returns a "manifest" element whose type attribute is the given name and whose "file"
     * children come from every FileSet in the array.
     */
    private Element manifestFileSet(FileSet[] fileSets, String type, Processor processor) {
        Element manifestElement = new Element("manifest");
        manifestElement.addAttribute(new Attribute("type", type));
        
        ArrayList<String> manifestedPaths = new ArrayList<String>();
        ArrayList<String> implemented = new ArrayList<String>();
        
        //Note: For specific manifest types such as 'preload' process accordingly and set non-standard manifest attributes.
        for (FileSet fileSet : fileSets) {
            // Include and exclude lists are copied into arrays because DirectoryScanner takes
            // String arrays.
            String[] includes = new String[fileSet.getIncludes().size()];
            fileSet.getIncludes().toArray(includes);
            
            String[] excludes = new String[fileSet.getExcludes().size()];
            fileSet.getExcludes().toArray(excludes);

            DirectoryScanner ds = new DirectoryScanner();

            // A FileSet with no include patterns takes every file in its directory.
            ds.setIncludes(includes.length > 0 ? includes : new String[] { "**" });
            ds.setExcludes(excludes);
            // Adds the scanner's standard ignore patterns on top of the configured excludes.
            ds.addDefaultExcludes();

            // Paths returned by getIncludedFiles are relative to this directory, so the manifest
            // lists relative paths.
            ds.setBasedir(fileSet.getDirectory());
            ds.scan();

            // The processor is chosen per manifest type, so every FileSet in one array is handled
            // the same way and all of them append to one shared element, path list and
            // implements list.
            switch (processor) {
                case GENERIC:
                    processGenericFileSet(ds.getIncludedFiles(), manifestElement, manifestedPaths);
                    break;
                case PRELOAD:
                    processPreloadFileSet(ds.getIncludedFiles(), manifestElement, manifestedPaths, implemented);
                    break;
                case SOUND:
                    processSoundFileSet(ds.getIncludedFiles(), manifestElement, manifestedPaths, implemented);
                    break;
            }
        }
        
        return manifestElement;
    }
    
    /**
     * Lists each path once as a file element, in scan order, after language normalisation.
     */
    private void processGenericFileSet(String[] includedFiles, Element parentElement, ArrayList<String> manifestedPaths) {
        for (String path : includedFiles) {
            path = preprocessPath(path);
            
            // Several language variants of one file reduce to the same placeholder path, so this
            // list keeps one entry per path. It is shared by all FileSets of one type, so a path
            // found by two of them is listed once.
            if (!manifestedPaths.contains(path)) {
                manifestedPaths.add(path);
                Element entry = new Element("file");
                entry.appendChild(path);
                parentElement.appendChild(entry);
            }
        }
    }
    
    /**
     * Lists files like the generic processor and also collects the graphic-set folder names found
     * as the second path segment.
     */
    private void processPreloadFileSet(String[] includedFiles, Element parentElement, ArrayList<String> manifestedPaths,
            ArrayList<String> implementedGraphicSets) {
        for (String path : includedFiles) {
            path = preprocessPath(path);
            
            if (!manifestedPaths.contains(path)) {
                manifestedPaths.add(path);
                Element entry = new Element("file");
                entry.appendChild(path);
                parentElement.appendChild(entry);
            }
            
            // For "images/high_1.6/logo.png" dirs[1] is "high_1.6", which is recorded; a bare
            // "logo.png" gives one segment and is skipped.
            String[] dirs = path.split("/");
            
            if (dirs.length > 1 && (dirs[1].equals("low_1.33") || dirs[1].equals("low_1.6") || dirs[1].equals("low_1.77")
                || dirs[1].equals("standard_1.33") || dirs[1].equals("standard_1.6") || dirs[1].equals("standard_1.77")
                || dirs[1].equals("high_1.33") || dirs[1].equals("high_1.6") || dirs[1].equals("high_1.77"))) {
                // Keeps the first-seen order and drops repeats, so the attribute lists each set
                // once.
                if (!implementedGraphicSets.contains(dirs[1])) {
                    implementedGraphicSets.add(dirs[1]);
                }
            }
        }
        
        // Written once per FileSet; each call replaces the attribute with the graphic sets of
        // all FileSets so far. An empty set list gives implements="".
        parentElement.addAttribute(new Attribute("implements", StringUtils.join(implementedGraphicSets.toArray(), ",")));
    }
    
    /**
     * Lists files and collects sound formats from the extensions of newly listed paths, so a
     * duplicate path adds no format.
     */
    private void processSoundFileSet(String[] includedFiles, Element parentElement, ArrayList<String> manifestedPaths,
            ArrayList<String> implementedSoundFormats) {
        for (String path : includedFiles) {
            path = preprocessPath(path);
            
            if (!manifestedPaths.contains(path)) {
                manifestedPaths.add(path);
                Element fileEntry = new Element("file");
                fileEntry.appendChild(path);
                parentElement.appendChild(fileEntry);
                
                // "sfx/click.ogg" gives "ogg"; with no dot lastIndexOf is -1 and the whole path
                // becomes the format.
                String soundFormat = path.substring(path.lastIndexOf('.') + 1);
                
                if (!implementedSoundFormats.contains(soundFormat)) {
                    implementedSoundFormats.add(soundFormat);
                }
            }
        }
        
        // Replaces the attribute on each call, as in the preload processor, so the last FileSet
        // leaves the full format list, or "" if none.
        parentElement.addAttribute(new Attribute("implements", StringUtils.join(implementedSoundFormats.toArray(), ",")));
    }
    
    // Replaces a language suffix before the extension with a ${lang} placeholder and normalises separators
    private String preprocessPath(String path) {
        // Group 2 is the final extension, which has no dot; the language token must sit directly
        // before it, so "help_en.min.js" is left unchanged.
        String tokenRegExpression = "_" + langTokens + "\\.([^\\.]+)$";
        
        // "text/help_en.html" becomes "text/help_${lang}.html"; the backslash in the replacement
        // keeps "$" literal, while $2 puts back the extension.
        path = path.replaceFirst(tokenRegExpression, "_\\${lang}.$2");
        // Turns Windows separators from the scanner into "/", so paths match across platforms and
        // the preload split on "/" works.
        path = path.replace("\\", "/");
        
        return path;
    }
}
