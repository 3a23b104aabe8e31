def master = new groovy.xml.XmlSlurper().parse(new File(basedir, 'target/manifest-1/manifest.xml'))
assert master.@type == 'master'
assert master.manifest*.@type*.text() == ['framework', 'preload', 'javascript', 'sound']

def files = { type -> master.manifest.find { it.@type == type }.file*.text().sort() }
def implemented = { type -> master.manifest.find { it.@type == type }.@implements.text().split(',').sort() }

assert files('framework') == ['framework/core.swf']
assert files('preload') == ['gfx/high_1.6/bg.png', 'gfx/low_1.33/bg.png', 'img/title_${lang}.png']
assert implemented('preload') == ['high_1.6', 'low_1.33']
assert files('sound') == ['click.mp3', 'theme_${lang}.ogg']
assert implemented('sound') == ['mp3', 'ogg']
assert files('javascript') == ['js/game.js']
