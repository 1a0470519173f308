// an imported character: it stands for a character exported by another movie.
class NodeReference extends Texture {
	// the exported character, null until the other movie has loaded
	Texture target;
	// the movie the character is imported from
	UrlCache source;

	NodeReference() {
		this.type = 17;
	}
}
