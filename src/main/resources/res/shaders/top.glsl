#version 120
// The top disc of a stone: the bound texture, the team logo, tinted by the player's colour.
varying vec2 texCoord;

void main() {
	// the disc has the radius topRadius (0.34), its diameter spans the whole logo
	texCoord = gl_Vertex.xy / 0.68 + 0.5;
	gl_FrontColor = gl_Color;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
#version 120
uniform sampler2D logo;
varying vec2 texCoord;

void main() {
	gl_FragColor = texture2D(logo, texCoord) * gl_Color;
}
