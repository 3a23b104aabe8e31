def text = new File(basedir, 'target/manifest.xml').text
assert text.count('\r\n') == 3 && !text.replace('\r\n', '').contains('\n')

def manifest = new groovy.xml.XmlSlurper().parseText(text)
assert manifest.@date.text() ==~ /\d{1,2}-\d{2}-\d{4}_\d{2}:\d{2}:\d{2}/
assert manifest.file*.text() == [new File(basedir, 'res/a.txt').absolutePath.replace('/', '\\')]
