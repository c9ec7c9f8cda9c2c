#version 120
// The rim of a stone in the player's colour. The normal points outwards from the axis;
// zNormal tilts it upwards (0 for the outer wall, the radius for the bevel).
uniform float zNormal;
varying vec3 normal;

void main() {
	normal = gl_NormalMatrix * vec3(gl_Vertex.xy, zNormal);
	gl_FrontColor = gl_Color;
	gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}
----- fragment
#version 120
varying vec3 normal;

void main() {
	float light = max(dot(normalize(normal), normalize(vec3(0.3, 0.5, 1.0))), 0.0);
	gl_FragColor = vec4(gl_Color.rgb * (0.4 + 0.6 * light), 1.0);
}
