def text = new File(basedir, 'target/manifest.xml').text
assert !text.contains('\r') && text.endsWith('</manifest>\n')

def manifest = new groovy.xml.XmlSlurper().parseText(text)
assert manifest.@type == 'game'
assert manifest.file*.text().sort() == ['gfx/title_${lang}.png', 'snd/theme.ogg']
