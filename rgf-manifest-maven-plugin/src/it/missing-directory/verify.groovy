assert new File(basedir, 'build.log').text.contains('missing does not exist')
