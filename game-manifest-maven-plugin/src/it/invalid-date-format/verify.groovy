assert new File(basedir, 'build.log').text.contains("Illegal pattern character 'q'")
